/*
 * Plain Activity subclass that adds no behaviour of its own.
 */
package net.teldevio.documentsmanager.views;

import android.app.Activity;

public class BaseActivity extends Activity {

}
