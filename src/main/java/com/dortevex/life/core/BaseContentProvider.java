/*
 * Base content provider whose onCreate always returns true, so every subclass reports a successful
 * start.
 */
package com.dortevex.life.core;

import android.content.ContentProvider;

/**
 * Base of the library's content providers.
 */
public abstract class BaseContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}
}
