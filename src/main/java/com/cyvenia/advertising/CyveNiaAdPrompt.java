package com.cyvenia.advertising;

/**
 * Contract for a prompt ad. Call load, then show once isLoaded is true or adPromptDidLoad has
 * fired; the listener reports load, failure, display and close.
 */
@Deprecated
public interface CyveNiaAdPrompt {

	/**
	 * Load a new prompt ad.
	 */
	public void load();
	
	/**
	 * Display a prompt ad that is loaded.
	 */
	public void show();
	
	/**
	 * Gets whether the prompt is loaded.
	 * @return True if the prompt is loaded, false otherwise.
	 */
	public boolean isLoaded();
	
	/**
	 * Sets the ad prompt listener.
	 * @param listener The listener to set.
	 */
	public void setListener(CyveNiaAdPromptListener listener);
	
	/**
	 * Gets the listener associated with this ad prompt.
	 * @return The listener.
	 */
	public CyveNiaAdPromptListener getListener();
	
	/**
	 * The listener for handling ad prompt events.
	 */
	public interface CyveNiaAdPromptListener
	{
		/**
		 * Implement to handle an ad prompt being loaded.
		 */
		public void adPromptDidLoad(CyveNiaAdPrompt prompt);
		
		/**
		 * Implement to handle an ad prompt which failed to load.
		 */
		public void adPromptDidFail(CyveNiaAdPrompt prompt, String error);
		
		/**
		 * Implement to handle an ad prompt being displayed.
		 */
		public void adPromptDisplayed(CyveNiaAdPrompt prompt);
		
		/**
		 * Implement to handle an ad prompt being closed.
		 * @param completed Whether the prompt was completed.
		 */
		public void adPromptClosed(CyveNiaAdPrompt prompt, boolean completed);
	}
}
