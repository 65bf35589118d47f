/*
 * Holds a name, count and default value. Only the one-argument constructor marks it named. Nothing
 * here changes enabled or defaultValue, so isEnabled is false and getDefaultValue is "0".
 */
package ixnofen.camera.photo.gallery.util;

public class Option {
	private String name;
	private int count;

	private String defaultValue = "0";

	private boolean enabled = false;

	private boolean named = false;

	public Option() {}

	public Option(String name) {
		this.named = true;
		this.name = name;
	}

	public Option(String name, int count) {
		this.name = name;
		this.count = count;
	}

	public String getName() { return this.name; }

	public int getCount() { return this.count; }

	public String getDefaultValue() { return this.defaultValue; }

	public boolean isEnabled() { return enabled; }

	public boolean isNamed() { return named; }
}
