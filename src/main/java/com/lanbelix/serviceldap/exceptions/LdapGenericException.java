/*
 * Exception that carries a list of error strings besides its message; when it wraps another
 * instance of itself it copies that instance's list first, so messages pile up along a chain of
 * wrapped exceptions.
 */
package com.lanbelix.serviceldap.exceptions;

import java.util.ArrayList;
import java.util.List;

public class LdapGenericException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final String MESSAGE_CREDENTIALS_INVALID = "User's Credentials Invalid";
    public static final String MESSAGE_AUTAPPL_EMPTY = "User's List with Authorized Applications is empty";

    private List<String> errorList;
    
    private void init(){
        errorList = new ArrayList<>();
    }
    
    /**
     * Starts the list with one empty entry.
     */
    public LdapGenericException() {
        init();
        errorList.add("");
    }
    
    public LdapGenericException(Throwable cause) {
        init();
        // A null cause leaves the list empty and sets no cause.
        if(cause == null){
            return;
        }
        if(cause instanceof LdapGenericException){
            LdapGenericException excep = (LdapGenericException)cause;
            // Nested messages come first, followed by one empty entry for this level.
            errorList.addAll(excep.getErrorList());
        }
        errorList.add("");
        super.initCause(cause);
    }
    
    /**
     * The text becomes both the standard message and the list's only entry.
     */
    public LdapGenericException(String messageError) {
        super(messageError);
        init();
        errorList.add(messageError);
    }
    
    /**
     * Allows you to establish the list of associated error messages at exception 
     * @param errorList 
     */
    public void setErrorList(List<String> errorList){
        // Stores the given list itself, so later changes the caller makes to it show up here.
        this.errorList = errorList;
    }
    /**
     * Get the list of associated error messages to exception 
     * @return 
     */
    public List<String> getErrorList(){
        return this.errorList;
    }
    


    
}
