/*
 * Contract for a directory service: checking and changing a user's password, reading a user's name
 * value, and reading or assigning application roles.
 */
package com.lanbelix.serviceldap;

import com.lanbelix.serviceldap.support.LdapGenericException;

import java.util.List;

public interface DirectoryServiceBI {

 
    
    
    public boolean isValidUser(String user, String password);
    public boolean changeUserPassword(String user, String password, String newPassword);
    public List<String> getUserRoles(String user) throws LdapGenericException;
    /**
     * The boolean picks whether role entries from several configured application areas count,
     * rather than from one.
     */
    public List<String> getUserRoles(String user,boolean multipleAppRoles) throws LdapGenericException;
    public boolean changeUserRoles(String user, List<String> roles) throws LdapGenericException;
    public List<String> getApplicationRoles() throws LdapGenericException;
    public List<String> getApplicationRoles(boolean multipleAppRoles) throws LdapGenericException;
    public String getName(String user,String password) throws LdapGenericException;
    
}
