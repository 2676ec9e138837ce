// Substitut de la llibreria pròpia cat.lib: temporitzador periòdic sobre un Handler del fil principal.
package cat.lib.timers;

import android.os.Handler;
import android.os.Looper;

public class TimerEx {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile Timezable timezable = null;
	private int periode = 0;

	// Es torna a programar abans d'avisar, així onTimer pot aturar-lo
	private final Runnable toc = new Runnable() {
		@Override
		public void run() {
			Timezable t = timezable;
			if (t != null) {
				handler.postDelayed(this, periode);
				t.onTimer(TimerEx.this);
			}
		}
	};

	public void start(Timezable timezable, int ms) {
		stop();
		this.periode = ms;
		this.timezable = timezable;
		handler.postDelayed(toc, ms);
	}
	public void stop() {
		timezable = null;
		handler.removeCallbacks(toc);
	}
}
