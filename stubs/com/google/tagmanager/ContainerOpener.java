// Stand-in for Google Tag Manager v3 (com.google.tagmanager.ContainerOpener): opening a container
// gives at once an empty container (nothing is downloaded).
package com.google.tagmanager;

public class ContainerOpener {

	public enum OpenType {
		PREFER_NON_DEFAULT
	}

	public interface ContainerFuture {
		Container get();
	}

	private ContainerOpener() {
	}

	public static ContainerFuture openContainer(TagManager tagManager, String containerId, OpenType openType,
			Long timeoutMillis) {
		final Container container = new Container(containerId);
		return new ContainerFuture() {
			public Container get() {
				return container;
			}
		};
	}
}
