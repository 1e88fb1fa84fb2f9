package com.syromex.advertising.apps.android.baseutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.syromex.advertising.apps.android.baseutils.logging.Logger;

public class ResourceUtils {
	private static final String TAG = ResourceUtils.class.getSimpleName();

	/**
	 * The Method returns the ID of the resource in your project, based on the
	 * given resoursePath, resourceClass, resource Name, informations.
	 * 
	 * @param packageName
	 *            name of the package in which the resource can be found
	 * @param resourceClass
	 *            className of Resource inner Class, e.g. drawable,layout
	 * @param resourceName
	 *            name of the Resource
	 * @return the Id of the requested Resource, -1 if Resource was not found,
	 *         not exists oder ccouldn't accessed
	 */
	public static int getResourseIdByName(String packageName,
			String resourceClass, String resourceName) {

		// Returns -1 when the R class, the inner class or the field is missing.
		int id = -1;
		try {
			// Uses reflection on the generated R class. Inner classes are named like
			// pkg.R$drawable, so splitting on "$" yields "drawable".
			Class<?>[] classes = Class.forName(packageName + ".R")
					.getClasses();
			Class<?> classToBeChecked = null;
			for (Class<?> classe : classes) {
				// The inner class name must match resourceClass exactly, including case.
				if (classe.getName().split("\\$")[1].equals(resourceClass)) {
					classToBeChecked = classe;
					break;
				}
			}
			if (classToBeChecked != null) {
				// Resource fields are static, so the instance argument is ignored.
				id = classToBeChecked.getField(resourceName).getInt(
						classToBeChecked);
			}
		} catch (ClassNotFoundException e) {
			Logger.e(TAG, "ClassNotFoundException" + e.getMessage());
		} catch (NoSuchFieldException e) {
			Logger.e(TAG, "NoSuchFieldException" + e.getMessage());
		} catch (IllegalAccessException e) {
			Logger.e(TAG, "IllegalAccessException" + e.getMessage());
		}

		return id;
	}

	public static boolean hasAndroidResources(String packageToBeChecked) {
		return hasClass(packageToBeChecked + ".R");
	}

	public static boolean hasClass(String prefixToBeChecked) {
		// Returns false for null and true only when Class.forName finds the class.
		boolean returnValue = true;
		if (prefixToBeChecked != null) {
			try {
				Class.forName(prefixToBeChecked);
			} catch (ClassNotFoundException e) {
				returnValue = false;
			}
		} else {
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Read metaData for the given identifier in application.
	 * 
	 * @param context
	 *            current application Context
	 * @param identifier
	 *            used as metaData Name
	 * @return The Value of the metaData Attribute
	 */
	public static String readMetaData(Context context, String identifier) {
		String metaData = null;
		// Returns null for a null context, an empty identifier, an app without metadata or an
		// absent key. Bundle.getString also gives null for non-string values such as integers.
		if (context != null && !TextUtils.isEmpty(identifier)) {
			Bundle bundle = null;
			try {
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				if (appInfo != null) {
					bundle = appInfo.metaData;
				}
				if (bundle != null) {
					metaData = bundle.getString(identifier);
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e(TAG, "NameNotFoundException" + e.getMessage());
			}
		}
		return metaData;
	}
}
