// Stand-in for the platform's internationalisation service: every user gets the default format.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

	public static FormatObject getUserFormat(long userId) {
		return new FormatObject();
	}
}
