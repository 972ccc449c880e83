/*
 * Serializable holder of five strings. The package and class names are set together by
 * SetActivity, and the title, list and message together by SetMessage. Each field has a getter,
 * and no value is checked.
 */
package com.example.arelttest;

import java.io.Serializable;

/**
 * What Alerm records for AlarmBroadcastReceiver; travels as the intent extra "Date".
 */
public class Date implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String _package;
	private String _class;
	private String title;
	private String list;
	private String message;

	public void SetActivity(String _package, String _class) {
		this._package = _package;
		this._class = _class;
	}

	public void SetMessage(String title, String list, String message) {
		this.title = title;
		this.list = list;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public String getList() {
		return list;
	}

	public String ClassGet() {
		return _class;
	}

	public String PackegeGet() {
		return _package;
	}
}
