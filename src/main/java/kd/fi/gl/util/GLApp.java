package kd.fi.gl.util;

public enum GLApp {
	instance;

	/**
	 * The resource project of this plug-in module's messages.
	 */
	public String oppluginModule() {
		return "fi-gl-opplugin";
	}
}
