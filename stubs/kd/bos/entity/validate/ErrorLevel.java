/*
 * Stand-in for the platform's ErrorLevel (the platform itself can't be had here).
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
	Error, FatalError, Warning
}
