/*
 * Unchecked exception that carries only a message; the constructor passes it to RuntimeException
 * and sets no cause.
 */
package cn.zenvavan.pos.sdk.execption;

/**
 * Thrown when the device service cannot be reached or fails. It is unchecked, so the openers and
 * Imp constructors that declare it need no try/catch at their callers.
 */
public class DeviceStatusException extends RuntimeException {

	public DeviceStatusException(String message) {
		super(message);
	}
}
