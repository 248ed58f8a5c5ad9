/*
 * Performs LDAP work through JNDI: checks a password by finding the user's entry with a
 * service-account context and then binding as that entry, reads a user's sn value, replaces a
 * password, and lists or rewrites role memberships. Settings come from a resource bundle read on
 * the first logon(); the context it opens is cached and shared by later operations, because
 * release() does nothing and only logoff() closes it. A role entry counts for the application when
 * its relative name contains a configured OU string; the mode flag set by the boolean overloads
 * persists for later calls on the same instance.
 */
package com.lanbelix.serviceldap.facade;

import com.lanbelix.serviceldap.DirectoryServiceBI;
import com.lanbelix.serviceldap.support.LdapGenericException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Class that incorporates all the functionalities required and used in the Java Application 
 * to manage to perform LDAP operations . 
 **/
public class DirectoryServiceFacade implements DirectoryServiceBI {

    /**
     * Service-account context cached by logon(); while it is non-null the connection is reused,
     * and only logoff() sets it back to null.
     */
    private DirContext context;
    /**
     * Stays null until the first logon() fills it, so the bundle is read once per instance even if
     * connecting fails.
     */
    private Hashtable environment = null;
    private String autType;
    private static final String ldapCtxFactory = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * Only the value Y, after trimming, adds the ssl protocol; this applies to both the service
     * connection and the per-user bind in verifyUser.
     */
    private String ldapFlagSSL;
    private static final String ldapProtocol = "ssl";
    private String ldapServerURL;
    private String ldapUser;
    private String ldapPassword;
    private String ldapSuffix;
    private String ldapPasswordID;
    /**
     * Attribute that user names are matched against in every user lookup filter.
     */
    private String ldapcnID;
    /**
     * Substring that a role entry's relative name must contain to count as an application role in
     * single-application mode; changeUserRoles always uses it, whatever the mode.
     */
    private String ldapRolesOUID;
    /**
     * Built by splitting a comma-separated bundle value; entries may keep surrounding spaces,
     * which validateCnRolOnMutipleAppsRoleDomain trims.
     */
    private String []ldapMultipleRolesOUID;
    /**
     * Attribute holding a role's name, which is the value the role lists return.
     */
    private String ldapnameRole;
    /**
     * Membership attribute on a role entry that holds user DNs.
     */
    private String ldapnameAttrRole;
    /**
     * Together with ldapattrClassRoleID it forms the filter that selects role entries, e.g. ids
     * objectClass and role give (objectClass=role).
     */
    private String ldapobjectClassRole;
    private String ldapattrClassRoleID;
    private String propertiesFileName;
    /**
     * Set only by the boolean overloads and never reset, so it also governs later calls of the
     * no-argument versions.
     */
    private boolean multipleAppRoleMode = false;
    
  
    
    /**
     * Only remembers the bundle base name; nothing is read or connected until logon(), so a bad
     * name surfaces there.
     */
    public DirectoryServiceFacade(String propertiesFileName) throws LdapGenericException{
        this.propertiesFileName = propertiesFileName;
        
    }
    
    public DirectoryServiceFacade() throws LdapGenericException{
        // Default base name, looked up on the classpath as an ldap class or ldap.properties.
        this.propertiesFileName  = "ldap";

    }



    /**
     * Every key is required: getString throws MissingResourceException for any absent one, which
     * logon() catches and turns into its generic NamingException.
     */
    private void loadEnvironment() {

        ResourceBundle resourceBundle = ResourceBundle.getBundle(propertiesFileName);
        autType = resourceBundle.getString("ldap.authentication");
        ldapFlagSSL = resourceBundle.getString("ldap.ssl");
        ldapServerURL = resourceBundle.getString("ldap.url");
        ldapUser = resourceBundle.getString("ldap.user");
        ldapPassword = resourceBundle.getString("ldap.password");
        ldapSuffix = resourceBundle.getString("ldap.suffix");
        ldapPasswordID = resourceBundle.getString("ldap.passwordID");
        ldapcnID = resourceBundle.getString("ldap.cnID");
        ldapRolesOUID = resourceBundle.getString("ldap.rolesOUID");
        // split keeps surrounding spaces, e.g. "ou=a, ou=b" gives "ou=a" and " ou=b".
        ldapMultipleRolesOUID = resourceBundle.getString("ldap.multipleRolesOUID").split(",");
        ldapnameRole = resourceBundle.getString("ldap.nameRole");
        ldapnameAttrRole = resourceBundle.getString("ldap.nameAttrRole");
        ldapobjectClassRole = resourceBundle.getString("ldap.objectClassRole");
        ldapattrClassRoleID = resourceBundle.getString("ldap.attrClassRoleID");

        environment = new Hashtable();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, ldapCtxFactory);
        environment.put(Context.SECURITY_AUTHENTICATION, autType);
        // Trimmed so a trailing space in the file still counts; any other value leaves the
        // provider's default protocol.
        if ("Y".equals(ldapFlagSSL.trim())) {
            environment.put(Context.SECURITY_PROTOCOL, ldapProtocol);
        }
        environment.put(Context.PROVIDER_URL, ldapServerURL);
        environment.put(Context.SECURITY_PRINCIPAL, ldapUser);
        environment.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        // Provider settings for the JNDI LDAP implementation: connection pooling on and a connect
        // timeout of 5000 milliseconds.
        environment.put("com.sun.jndi.ldap.connect.pool", "true");
        environment.put("com.sun.jndi.ldap.connect.timeout", "5000");

    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter value.
     */
    private static String escapeFilterValue(String value) {
        // Null comes back as null, which string concatenation in the callers turns into the text
        // null. Example: a*(b) becomes a\2a\28b\29, so characters in a user or role name cannot
        // widen or close the filter.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    protected DirContext logon() throws NamingException {
        // A stored context is handed back as is until logoff() clears it.
        if (context != null) {
            return context;
        }
        try {
            // The environment is built once; if the connection then fails it stays set, so a later
            // call retries with the same settings without rereading the bundle.
            if (environment == null) {
                loadEnvironment();
            }
            context = new InitialDirContext(environment);
        } catch (Exception e) {
            // Every failure, including a missing bundle or key, is only printed here; the caller
            // then receives the NamingException below, without the original error as its cause.
            e.printStackTrace();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (context == null) {
            throw new NamingException("Unable to connect to the LDAP server");
        }
        return context;
    }

    /**
     * Returns false for wrong credentials, an unknown user and any connection or search failure
     * alike; it never throws.
     */
    @Override
    public boolean isValidUser(String user, String password) {
        boolean answer = false;

        try {
            DirContext context = logon();
            answer = autenticate(context, user, password);
            release(context);

        } catch (Exception e) {
            e.printStackTrace();
            answer = false;
        }

        return answer;
    }

    /**
     * Returns the sn of the first matching entry, or null when none is found or anything fails;
     * the password is handed to findUserName, which does not bind with it.
     */
    @Override
    public String getName(String user, String password) {
        String answer = null;

        try {
            DirContext context = logon();
            answer = findUserName(context, user, password);

        } catch (Exception e) {
            e.printStackTrace();
           
        }

        return answer;
    }

    /**
     * Empty hook, so the cached context stays open and is reused; subclasses may override it, and
     * logoff() is the method that closes the connection.
     */
    protected void release(DirContext context) {
    }

/**
 * Searches the whole subtree under the provider URL's base for ldapcnID=user, takes only the first
 * hit and asks for just the ldapcnID and sn attributes; search errors are printed and give null.
 */
public String findUserName(DirContext context, String user, String password) throws LdapGenericException{

        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String filter = "(" + ldapcnID + "=" + escapeFilterValue(user) + ")";
        ctls.setReturningAttributes(new String[]{ldapcnID, "sn"});
        String sn = null;
         try {
            NamingEnumeration names = context.search("", filter, ctls);
            if (names.hasMore()) {
                SearchResult sr = (SearchResult) names.next();
                Attributes attrs = sr.getAttributes();
                sn = (String) attrs.get("sn").get();
            }
        } catch (NamingException e) {
            e.printStackTrace();
        }
      
        return sn;

    }

    /**
     * Finds the user through the service context, then proves the password with a separate bind in
     * verifyUser; no match or a search error gives false.
     */
    private boolean autenticate(DirContext context, String user, String password) {
        boolean answer = false;
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String filter = "(" + ldapcnID + "=" + escapeFilterValue(user) + ")";
        ctls.setReturningAttributes(new String[]{ldapcnID});
        try {
            NamingEnumeration names = context.search("", filter, ctls);
            if (names.hasMore()) {
                SearchResult sr = (SearchResult) names.next();
                // Search results are named relative to the search base, so the suffix is appended
                // to form the bind DN, e.g. cn=jdoe,ou=people plus dc=example,dc=org. The suffix
                // must name the same base as the provider URL for this DN to be right.
                String cn = sr.getName() + "," + ldapSuffix;
                answer = verifyUser(cn, password);

            }
        } catch (NamingException e) {
            e.printStackTrace();
        }
        return answer;

    }

    /**
     * Binds as the user on a fresh context with simple authentication, independent of the
     * configured type; the context is closed at once and the success of the bind is the answer.
     */
    private boolean verifyUser(String cnUser, String userPassword) {
        // Rejected before binding because an LDAP simple bind with a DN and an empty password is
        // an unauthenticated bind, which servers may accept without checking any password.
        if (userPassword == null || userPassword.isEmpty()) {
            System.out.println("Authentication failed!");
            return false;
        }
        Hashtable authEnv = new Hashtable(11);

        authEnv.put(
                Context.INITIAL_CONTEXT_FACTORY, ldapCtxFactory);
        authEnv.put(
                Context.PROVIDER_URL, ldapServerURL);
        authEnv.put(
                Context.SECURITY_AUTHENTICATION, "simple");
        authEnv.put(
                Context.SECURITY_PRINCIPAL, cnUser);
        authEnv.put(
                Context.SECURITY_CREDENTIALS, userPassword);
        if ("Y".equals(ldapFlagSSL.trim())) {
            authEnv.put(Context.SECURITY_PROTOCOL, ldapProtocol);
        }

       
        try {
            DirContext authContext
                    = new InitialDirContext(authEnv);
            authContext.close();
            System.out.println("Authentication success!");

            return true;

        } catch (AuthenticationException authEx) {
            // Wrong credentials land here; other naming failures, such as an unreachable server,
            // also return false but print a trace.
            System.out.println("Authentication failed!");
        } catch (NamingException namEx) {
            System.out.println("Something went wrong!");
            namEx.printStackTrace();
        }

        return false;

    }

    /**
     * Returns the first value of the attribute as text, or null when the id, the set, the
     * attribute or its value is missing; byte arrays are decoded with the platform default
     * charset.
     */
    private String getAttributeValue(String attrId, Attributes attrs) throws NamingException {
        if ((attrId == null) || (attrs == null)) {
            return null;
        }
        Attribute attr = attrs.get(attrId);
        if (attr == null) {
            return null;
        }
        Object value = attr.get();
        if (value == null) {
            return null;
        }
        String valueString = null;
        if (value instanceof byte[]) {
            valueString = new String((byte[]) value);
        } else {
            valueString = value.toString();
        }
        return valueString;
    }

    /**
     * Closes the cached context and clears the field even when close fails, so the next logon()
     * opens a new connection from the stored environment.
     */
    protected void logoff(DirContext context) {
        try {
            context.close();
        } catch (NamingException e) {
            e.printStackTrace();
        }
        this.context = null;
    }

    /**
     * Checks the old password first; only then, through the service account's context, fetches the
     * entry's password attribute and replaces it with the new value. Returns false on a failed
     * check or a naming error.
     */
    @Override
    public boolean changeUserPassword(String user, String password, String newPassword) {
        boolean answer = false;

        try {
            DirContext context = logon();
            answer = autenticate(context, user, password);
            if (answer) {
                SearchControls ctls = new SearchControls();
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                Attributes attributes = null;
                String filter = "(" + ldapcnID + "=" + escapeFilterValue(user) + ")";
                ctls.setReturningAttributes(new String[]{ldapPasswordID});
                NamingEnumeration<SearchResult> names = context.search("", filter, ctls);
                if (names.hasMore()) {
                    SearchResult sr = names.next();
                    attributes = sr.getAttributes();
                    // The fetched attribute set is reused as the modification, so the write
                    // carries just the password attribute with its single new value.
                    attributes.remove(ldapPasswordID);
                    // Add replacement
                    attributes.put(ldapPasswordID, newPassword);
                    // Update the entry
                    context.modifyAttributes(sr.getName(), DirContext.REPLACE_ATTRIBUTE, attributes);
                    answer = true;
                }
            } else {
                answer = false;
            }

        } catch (NamingException e) {
            e.printStackTrace();
            answer = false;
        }
        release(context);
        return answer;
    }

    /**
     * Resolves the user's full DN, then finds role entries of the configured object class whose
     * membership attribute equals that DN, and keeps the names of those in the application's area.
     * A naming error is printed and the roles gathered so far are returned.
     */
    @Override
    public List<String> getUserRoles(String user) throws LdapGenericException {
        String cnuser = null;
        List<String> userRoles = new ArrayList<>();
        String cnrol = null;
        Attributes attributes = null;
        Attribute attribute = null;

        try {
            DirContext context = logon();
            //Primera búsqueda
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String filter = "(" + ldapcnID + "=" + escapeFilterValue(user) + ")";
            ctls.setReturningAttributes(new String[]{ldapcnID});
            NamingEnumeration<SearchResult> names = context.search("", filter, ctls);
            if (names.hasMore()) {
                SearchResult sr = names.next();
                // Full DN as reported by the server, e.g. cn=jdoe,ou=people,dc=example,dc=org;
                // changeUserRoles builds its DN from the relative name plus ldapSuffix, and both
                // must give the same text for the two methods to agree on membership.
                cnuser = sr.getNameInNamespace();
                ctls.setReturningAttributes(new String[]{ldapnameRole});
                // Example with class role and membership attribute member:
                // (&(objectClass=role)(member=cn=jdoe,ou=people,dc=example,dc=org)).
                filter = "(&(objectClass=" + ldapobjectClassRole + ")(" + ldapnameAttrRole + "=" + cnuser + "))";
                names = context.search("", filter, ctls);
                if (names.hasMore()) {
                    do {
                        sr = names.next();
                        cnrol = sr.getName();
                        // Multiple mode accepts an entry from any configured area; otherwise the
                        // name must contain ldapRolesOUID.
                        boolean isRol = false;
                        // Validar si está en el dominio ó (roles) de la Aplicacion
                        if (multipleAppRoleMode) {
                            if (validateCnRolOnMutipleAppsRoleDomain(cnrol)) {
                                isRol = true;
                            }
                        } else {
                            if (cnrol.indexOf(ldapRolesOUID) != -1) {
                                isRol = true;
                            }
                        }
                        if (isRol) {
                            attributes = sr.getAttributes();
                            attribute = attributes.get(ldapnameRole);
                            // Only the first value of the role-name attribute is taken.
                            userRoles.add((String) attribute.get());
                        }
                    }while (names.hasMore());
                }

            }
        } catch (NamingException e) {
            e.printStackTrace();
        }
        release(context);
        return userRoles;
    }

    /**
     * Sets the shared mode flag before delegating, so the choice also applies to later calls on
     * this instance.
     */
    @Override
    public List<String> getUserRoles(String user, boolean isMultipleAppRoles) throws LdapGenericException {
        this.multipleAppRoleMode = isMultipleAppRoles;

        return getUserRoles(user);
    }

    /**
     * Makes the user a member of exactly the named roles within ldapRolesOUID: adds the DN to each
     * named role, then removes it from every other application role that lists it. Returns true
     * once any role was written. An empty list adds nothing, returns false and still strips the
     * user from all application roles; an unknown user changes nothing.
     */
    @Override
    public boolean changeUserRoles(String user, List<String> roles) throws LdapGenericException {
        boolean answer = false;
        String cnuser = null;
        String cnrol = null;
        Attributes attributes = null;
        Attribute attribute = null;

        try {
            DirContext context = logon();
            //Primera búsqueda
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String filter = "(" + ldapcnID + "=" + escapeFilterValue(user) + ")";
            // No returning attributes are set here, so each entry comes back with all its
            // attributes.
            NamingEnumeration<SearchResult> names = context.search("", filter, ctls);
            if (names.hasMore()) {
                SearchResult sr = names.next();
                cnuser = sr.getName() + "," + ldapSuffix;
                for (String roleName : roles) {
                    filter = "(" + ldapnameRole + "=" + escapeFilterValue(roleName) + ")";
                    names = context.search("", filter, ctls);
                    if (names.hasMore()) {
                        do {
                            sr = names.next();
                            cnrol = sr.getName();
                            if (cnrol.indexOf(ldapRolesOUID) != -1) {
                                attributes = sr.getAttributes();
                                attribute = attributes.get(ldapnameAttrRole);
                                if (attribute != null) {
                                    // Skips adding when the DN is already present, so repeating a
                                    // call does not duplicate the membership.
                                    if (!attribute.contains(cnuser)) {
                                        attribute.add(attribute.size(), cnuser);
                                    }
                                } else {
                                    attributes.put(ldapnameAttrRole, cnuser);
                                }

                                // Replaces every attribute fetched for the role entry with the
                                // values just edited, not only the membership one.
                                context.modifyAttributes(sr.getName(), DirContext.REPLACE_ATTRIBUTE, attributes);
                                answer = true;
                            }
                        }while (names.hasMore());
                    } else {
                        answer = false;
                        // Thrown mid-loop, so roles earlier in the list have already been written,
                        // and the removal phase below does not run.
                        throw new LdapGenericException("Application Role not found in LDAP Server");

                    }

                }

                //Eliminar el usuario de los roles no definidos 
                filter = "(" + ldapnameAttrRole + "=" + cnuser + ")";
                // Removal phase, e.g. roles [admin] with the user in admin and audit: audit's name
                // is not in the list, so the DN is removed from audit only. The comparison uses
                // the trimmed first name value and is case-sensitive.
                names = context.search("", filter, ctls);
                if (names.hasMore()) {
                    do {
                        sr = names.next();
                        cnrol = sr.getName();
                        if (cnrol.indexOf(ldapRolesOUID) != -1) {
                            attributes = sr.getAttributes();
                            attribute = attributes.get(ldapnameRole);
                            String rolEliminar = attribute.get().toString().trim();
                            if (!roles.contains(rolEliminar)) {
                                ModificationItem[] mods = new ModificationItem[1];
                                Attribute mod = new BasicAttribute(ldapnameAttrRole, cnuser);
                                // REMOVE_ATTRIBUTE with a value deletes just that value, leaving
                                // other members in place.
                                mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod);
                                context.modifyAttributes(sr.getName(), mods);

                            }
                        }
                    }while (names.hasMore());
                }
            }
        } catch (NamingException e) {
            e.printStackTrace();
            answer = false;
        }

        release(context);
        return answer;
    }

    /**
     * Lists the name of every entry of the role object class that lies in the application area for
     * the current mode; a naming error is printed and yields the names found so far.
     */
    @Override
    public List<String> getApplicationRoles() throws LdapGenericException {
        String cnrol = null;
        List<String> applRoles = new ArrayList<String>();
        SearchResult sr = null;
        Attributes attributes = null;
        Attribute attribute = null;

        try {
            DirContext context = logon();
            //Primera búsqueda
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            String filter = "(" + ldapattrClassRoleID + "=" + ldapobjectClassRole + ")";
            ctls.setReturningAttributes(new String[]{ldapnameRole});
            NamingEnumeration<SearchResult> names = context.search("", filter, ctls);
            if (names.hasMore()) {
                do {
                    sr = names.next();
                    cnrol = sr.getName();
                  
                    boolean isRol = false;
                    // Validar si está en el dominio ó (roles) de la Aplicacion
                    if (multipleAppRoleMode) {
                        if (validateCnRolOnMutipleAppsRoleDomain(cnrol)) {
                            isRol = true;
                        }
                    } else {
                        if (cnrol.indexOf(ldapRolesOUID) != -1) {
                            isRol = true;
                        }
                    }
                    if (isRol) {
                        attributes = sr.getAttributes();
                        attribute = attributes.get(ldapnameRole);
                        applRoles.add((String) attribute.get());
                    }
                }while (names.hasMore());
            }

        } catch (NamingException e) {
            e.printStackTrace();
        }

        release(context);
        return applRoles;
    }

    /**
     * Sets the same persistent flag that getUserRoles(String, boolean) sets.
     */
    @Override
    public List<String> getApplicationRoles(boolean isMultipleAppRoles) throws LdapGenericException {
        multipleAppRoleMode = isMultipleAppRoles;
        return getApplicationRoles();
    }

    /**
     * True when the relative name contains any configured id after trimming, checking in order and
     * stopping at the first hit. Example: ids ou=appA and ou=appB with name cn=admin,ou=appB gives
     * true on the second id.
     */
    public boolean validateCnRolOnMutipleAppsRoleDomain(String cnrol) {
        for (String rolUIApp : this.ldapMultipleRolesOUID) {
            if (cnrol.indexOf(rolUIApp.trim()) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * get instance of DirectoryServiceFacade. 
     * @return
     */
    public static DirectoryServiceBI getInstance() throws LdapGenericException {
      
        // Each call makes a new instance with its own settings and cached context; nothing is
        // shared between instances.
        return new DirectoryServiceFacade();
    }

    /**
     * get instance of DirectoryServiceFacade
     * @param fileLdapName name file properties service LDAP
     * @return
     */
    public static DirectoryServiceBI getInstance(String fileLdapName) throws LdapGenericException {
      
        // The name is the resource bundle base name, resolved the same way as the no-argument
        // default.
        return new DirectoryServiceFacade(fileLdapName);
    }


}
