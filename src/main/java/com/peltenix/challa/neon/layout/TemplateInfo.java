/*
 * Holds one public string value and has no behavior.
 */
package com.peltenix.challa.neon.layout;

public class TemplateInfo {

	public String value;

}
