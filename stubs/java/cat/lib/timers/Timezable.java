// Substitut de la llibreria pròpia cat.lib: qui rep els tocs d'un TimerEx.
package cat.lib.timers;

public interface Timezable {
	void onTimer(TimerEx timer);
}
