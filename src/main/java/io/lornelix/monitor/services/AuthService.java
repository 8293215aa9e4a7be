/*
 * Reports whether web authentication is on as a JSON flag, and logs out by removing the session's
 * user attribute.
 */
package io.lornelix.monitor.services;

import io.lornelix.monitor.Web;

import spark.Request;

public class AuthService {

	public String login() {
		return "{ \"auth\" : " + (Web.get().authIsOn() ? "true" : "false" ) +"}";
	}

	public String logout(final Request req) {
		req.session().removeAttribute("user");
		return "{}";
	}

}
