/*
 * Maps six modes to the string codes "1" to "6", which getVal returns for each constant.
 */
package kd.scm.pmm.business.service.impl;

public enum AcquisitionModeEnum {
	CATEGORYS("1"),
	SUPPLIER("2"),
	SALES("3"),
	CUSTOM_FILTER("4"),
	PLUGIN("5"),
	CUSTOM_SELECT("6");


	private final String val;

	AcquisitionModeEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
