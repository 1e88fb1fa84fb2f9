// Stand-in for Google Tag Manager v3 (com.google.tagmanager.Container): an empty container, so
// every key reads "" (the SDK's value for a key the container does not hold).
package com.google.tagmanager;

public class Container {

	private final String containerId;

	Container(String containerId) {
		this.containerId = containerId;
	}

	public String getString(String key) {
		return "";
	}

	@Override
	public String toString() {
		return "Container " + containerId + " (empty)";
	}
}
