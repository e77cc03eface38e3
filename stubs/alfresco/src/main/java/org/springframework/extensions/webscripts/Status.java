// Stands in for the web script framework's Status: the HTTP status a web script answers with.
package org.springframework.extensions.webscripts;

public class Status {

	private int code = 200;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
