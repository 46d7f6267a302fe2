// Stand-in for the platform's task kinds.
package kd.bos.ext.fi.thread;

public enum TaskType {
	GL_RECIPROCAL_WRITE_OFF
}
