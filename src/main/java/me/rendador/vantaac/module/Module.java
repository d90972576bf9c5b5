/*
 * Contract for plugin modules: a name, enable and disable hooks, and an enabled flag.
 */
package me.rendador.vantaac.module;

public interface Module {
	
	String getName();
	void onEnable();
	void onDisable();
	boolean isEnabled();
}
