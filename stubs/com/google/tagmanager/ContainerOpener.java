// Stand-in for Google Tag Manager v3 (com.google.tagmanager.ContainerOpener): opening a container
// gives at once an empty container (nothing is downloaded), through its future or to a notifier.
package com.google.tagmanager;

public class ContainerOpener {

	public enum OpenType {
		PREFER_NON_DEFAULT
	}

	public interface ContainerFuture {
		Container get();
	}

	public interface Notifier {
		void containerAvailable(Container container);
	}

	private ContainerOpener() {
	}

	/**
	 * The openType and timeoutMillis arguments are ignored; the SDK waits up to the timeout for a
	 * saved or downloaded container.
	 */
	public static ContainerFuture openContainer(TagManager tagManager, String containerId, OpenType openType,
			Long timeoutMillis) {
		final Container container = new Container(containerId);
		return new ContainerFuture() {
			public Container get() {
				return container;
			}
		};
	}

	public static void openContainer(TagManager tagManager, String containerId, OpenType openType,
			Long timeoutMillis, Notifier notifier) {
		notifier.containerAvailable(openContainer(tagManager, containerId, openType, timeoutMillis).get());
	}
}
