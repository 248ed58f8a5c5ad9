/*
 * JUnit 3 test case that exercises a DirectoryServiceBI obtained from
 * DirectoryServiceFacade.getInstance() against fixed user ids and role names. Each method first
 * stores the facade in the shared field, then calls one directory operation and turns a false
 * answer, an empty list or an LdapGenericException into a failure. Because the method names start
 * with "atest" rather than "test", the JUnit 3 runner does not pick them up; main invokes one of
 * them directly.
 */
package test.com.fedecafe.serviceldap.facade;

import com.lanbelix.serviceldap.DirectoryServiceBI;
import com.lanbelix.serviceldap.facade.DirectoryServiceFacade;
import com.lanbelix.serviceldap.support.LdapGenericException;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class DirectoryServiceBITest extends TestCase {

	/**
	 * Null until a test assigns it from getInstance(); every test method overwrites it, so a value
	 * set through the setter does not survive into a test.
	 */
	private DirectoryServiceBI directoryServiceBI = null;

	public void atestIsValidUser() {
		try {
			directoryServiceBI = DirectoryServiceFacade.getInstance();
		} catch (LdapGenericException e) {
			// fail() throws AssertionFailedError, so the call below is never reached with a null
			// field.
			fail(e.getMessage());
		}

		boolean isvalid = this.directoryServiceBI.isValidUser("1000001", "PASSWORD_PLACEHOLDER");
		System.out.println(isvalid);
		assertTrue(isvalid); // correcto acceso
	}

	public void atestGetNameUser() {
		try {
			directoryServiceBI = DirectoryServiceFacade.getInstance();
			String name = this.directoryServiceBI.getName("1000002", "PASSWORD_PLACEHOLDER");
			System.out.println(name);
			assertNotNull(name); // correcto acceso
		} catch (LdapGenericException e) {
			fail(e.getMessage());
		}

	}

	public void atestChangeUserPassword() {
		try {
			directoryServiceBI = DirectoryServiceFacade.getInstance();
		} catch (LdapGenericException e) {
			fail(e.getMessage());
		}

		// A false answer is reported using the shared invalid-credentials message from
		// LdapGenericException.
		boolean answer = this.directoryServiceBI.changeUserPassword("1000003", "OLD_PASSWORD_PLACEHOLDER", "1000003");

		if (!answer) {

			fail(LdapGenericException.MESSAGE_CREDENTIALS_INVALID);
		}
	}

	public void atestchangeUserRoles() {
		try {
			directoryServiceBI = DirectoryServiceFacade.getInstance();
		} catch (LdapGenericException e) {
			fail(e.getMessage());
		}
		// Twelve role names are sent in one call; the order they are added in is the order passed
		// to changeUserRoles.
		List<String> appRoles = new ArrayList<String>();
		appRoles.add("Administrador");
		appRoles.add("Coordinador_Sica_Nacional");
		appRoles.add("Analista_Creditos_Nacional");
		appRoles.add("Coordinador_Nacional_Ola_Invernal");
		appRoles.add("Tesoreria");
		appRoles.add("Riesgos");
		appRoles.add("Gerencia_Tecnica");
		appRoles.add("Cedula_Cafetera");
		appRoles.add("Gestion_Riesgos");
		appRoles.add("Consulta_Cpp");
		appRoles.add("comercial");
		appRoles.add("Extensionista_Bloq_Sica_Escritorio");

		try {

			boolean answer = this.directoryServiceBI.changeUserRoles("1000004", appRoles);

			if (!answer) {
				fail(LdapGenericException.MESSAGE_CREDENTIALS_INVALID);
			}

		} catch (LdapGenericException e) {
			fail(e.getMessage());
		}

	}

	public void atestGetUserRoles() {
		List<String> userRoles = null;
		String user = "1000005";
		try {

			directoryServiceBI = DirectoryServiceFacade.getInstance();
		} catch (LdapGenericException e) {
			fail(e.getMessage());
		}
		try {

			userRoles = this.directoryServiceBI.getUserRoles(user, true);

			// An empty result counts as a failure and the message names the user id that was
			// queried.
			if (userRoles.size() > 0) {
				for (int i = 0; i < userRoles.size(); i++) {
					System.out.print("\n Role: " + userRoles.get(i).toString());
				}

			} else {
				fail("Roles not found for the user: " + user);
			}
		} catch (LdapGenericException e) {
			fail(e.getMessage());
		}

	}

	public void atestGetApplicationRoles() {

		List<String> appRoles = null;
		try {
			directoryServiceBI = DirectoryServiceFacade.getInstance();
		} catch (LdapGenericException e) {
			fail(e.getMessage());
		}
		try {
			appRoles = this.directoryServiceBI.getApplicationRoles();
			if (appRoles.size() > 0) {
				for (int i = 0; i < appRoles.size(); i++) {
					System.out.print("\n Role: " + appRoles.get(i).toString());
				}

			} else {
				fail("Roles not found for the application");
			}
		} catch (LdapGenericException e) {
			fail(e.getMessage());
		}

	}

	public void atestGetMultipleApplicationRoles() {

		List<String> appRoles = null;
		try {
			directoryServiceBI = DirectoryServiceFacade.getInstance();
		} catch (LdapGenericException e) {
			fail(e.getMessage());
		}
		try {
			// Calls the boolean overload with false, unlike the no-argument getApplicationRoles()
			// used in the previous test.
			appRoles = this.directoryServiceBI.getApplicationRoles(false);

			if (appRoles.size() > 0) {
				for (int i = 0; i < appRoles.size(); i++) {
					System.out.print("\n Role: " + appRoles.get(i).toString());
				}

			} else {
				fail("Roles not found for the application");
			}
		} catch (LdapGenericException e) {
			fail(e.getMessage());
		}

	}

	/**
	 * Accessors for the shared service field.
	 */
	public void setDirectoryServiceBI(DirectoryServiceBI directoryServiceBI) {
		this.directoryServiceBI = directoryServiceBI;
	}

	public DirectoryServiceBI getDirectoryServiceBI() {
		return directoryServiceBI;
	}

	public static void main(String[] args) {
		// Runs the name lookup outside a test runner; an assertion failure surfaces as an uncaught
		// AssertionFailedError.
		DirectoryServiceBITest dsbiTest = new DirectoryServiceBITest();
		dsbiTest.atestGetNameUser();

	}

}
