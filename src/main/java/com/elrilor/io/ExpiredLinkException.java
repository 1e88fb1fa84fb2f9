/*
 * IOException that NetFileTask throws when a download answers with status 400 or higher.
 */
package com.elrilor.io;

import java.io.IOException;

public class ExpiredLinkException extends IOException {
	
	public ExpiredLinkException()
	{
	}
	
	public ExpiredLinkException(String detailMessage)
	{
		super(detailMessage);
	}

}
