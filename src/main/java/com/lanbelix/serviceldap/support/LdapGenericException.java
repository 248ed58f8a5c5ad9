package com.lanbelix.serviceldap.support;

import java.util.ArrayList;
import java.util.List;

/**
 * Error class for the application. This class is to generate message exceptions
 * for the user. LdapGenericException
 */
public class LdapGenericException extends Exception {

	public static final String MESSAGE_CREDENTIALS_INVALID = "User's Credentials Invalid";
	public static final String MESSAGE_AUTAPPL_EMPTY = "User's List with Authorized Applications is empty";

	/** List with description of all excepction caucused during the process */
	private List<String> errorList = new ArrayList<String>();

	/**
	 * Constructor without parameters.
	 */
	public LdapGenericException() {

		// Blank entry so the list is never empty without a message.
		this.errorList.add("");
	}

	/**
	 * Constructor with a throwable paremeter for the incident.
	 * 
	 * @param cause
	 *            the incident.
	 */
	@SuppressWarnings("unchecked")
	public LdapGenericException(Throwable cause) {
		// A null cause leaves the list empty and no cause set.
		if (cause == null) {
			return;
		}
		if (cause instanceof LdapGenericException) {
			LdapGenericException excep = (LdapGenericException) cause;
			// A wrapped LdapGenericException's errors come first, then a blank entry.
			this.errorList.addAll(excep.getErrorList());
		}
		this.errorList.add("");
		// Allowed once; the implicit no-arg super call left the cause unset.
		super.initCause(cause);
	}

	/**
	 * Constructor to adds the message about the issues.
	 * 
	 * @param messageError
	 *            message.
	 */
	public LdapGenericException(String messageError) {
		super(messageError);

		this.errorList.add(messageError);
	}

	/**
	 * Set the error codes list.
	 * 
	 * @param errorList
	 *            list with error codes.
	 */
	public void setErrorList(List<String> errorList) {
		// Stores the caller's list, not a copy.
		this.errorList = errorList;
	}

	/**
	 * Retrieves the error code list
	 * 
	 * @return list with error codes.
	 */
	public List getErrorList() {
		return this.errorList;
	}
}
