/*
 * Subclass of Analytics.HttpRequest that adds nothing and passes null to its parent constructor.
 */
package jp.obdeTia;

class PlaceholderScene extends Analytics.HttpRequest {

	protected PlaceholderScene() {
		super(null);
	}

}
