package com.lanbelix.serviceldap.facade;

import com.lanbelix.serviceldap.DirectoryServiceBI;
import com.lanbelix.serviceldap.support.LdapGenericException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import junit.framework.TestCase;

/**
 * Runs each job of DirectoryServiceFacade against an in-memory LDAP server started on the
 * settings of the default bundle (ldap.properties) and loaded from directory.ldif.
 */
public class DirectoryServiceFacadeTest extends TestCase {

	private InMemoryDirectoryServer server;

	private DirectoryServiceBI directoryServiceBI;

	@Override
	protected void setUp() throws Exception {
		ResourceBundle settings = ResourceBundle.getBundle("ldap");
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(settings.getString("ldap.suffix"));
		config.addAdditionalBindCredentials(settings.getString("ldap.user"), settings.getString("ldap.password"));
		int port = new URI(settings.getString("ldap.url")).getPort();
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, new LDIFReader(getClass().getResourceAsStream("/directory.ldif")));
		server.startListening();
		directoryServiceBI = DirectoryServiceFacade.getInstance();
	}

	@Override
	protected void tearDown() {
		server.shutDown(true);
	}

	private static List<String> sorted(List<String> values) {
		List<String> copy = new ArrayList<String>(values);
		Collections.sort(copy);
		return copy;
	}

	public void testIsValidUser() {
		assertTrue(directoryServiceBI.isValidUser("1000001", "PASSWORD_PLACEHOLDER"));
		assertFalse(directoryServiceBI.isValidUser("1000001", "wrong"));
		assertFalse(directoryServiceBI.isValidUser("1000001", ""));
	}

	public void testGetName() throws LdapGenericException {
		assertEquals("Botero", directoryServiceBI.getName("1000002", "PASSWORD_PLACEHOLDER"));
	}

	public void testChangeUserPassword() {
		assertFalse(directoryServiceBI.changeUserPassword("1000003", "wrong", "NEW_PASSWORD"));
		assertTrue(directoryServiceBI.changeUserPassword("1000003", "OLD_PASSWORD_PLACEHOLDER", "NEW_PASSWORD"));
		assertTrue(directoryServiceBI.isValidUser("1000003", "NEW_PASSWORD"));
		assertFalse(directoryServiceBI.isValidUser("1000003", "OLD_PASSWORD_PLACEHOLDER"));
	}

	public void testGetUserRoles() throws LdapGenericException {
		assertEquals(Arrays.asList("Administrador", "Tesoreria"), sorted(directoryServiceBI.getUserRoles("1000005")));
		assertEquals(Arrays.asList("Administrador", "Consulta_Cpp", "Tesoreria"),
				sorted(directoryServiceBI.getUserRoles("1000005", true)));
	}

	public void testGetApplicationRoles() throws LdapGenericException {
		assertEquals(Arrays.asList("Administrador", "Riesgos", "Tesoreria", "comercial"),
				sorted(directoryServiceBI.getApplicationRoles()));
		assertEquals(Arrays.asList("Administrador", "Cedula_Cafetera", "Consulta_Cpp", "Gestion_Riesgos", "Riesgos",
				"Tesoreria", "comercial"), sorted(directoryServiceBI.getApplicationRoles(true)));
	}

	public void testChangeUserRoles() throws LdapGenericException {
		assertTrue(directoryServiceBI.changeUserRoles("1000004", Arrays.asList("Administrador", "comercial")));
		assertEquals(Arrays.asList("Administrador", "comercial"), sorted(directoryServiceBI.getUserRoles("1000004")));
		// the other application's role is left as it was
		assertEquals(Arrays.asList("Administrador", "Cedula_Cafetera", "comercial"),
				sorted(directoryServiceBI.getUserRoles("1000004", true)));
		try {
			directoryServiceBI.changeUserRoles("1000004", Arrays.asList("No_Such_Role"));
			fail("an unknown role must be refused");
		} catch (LdapGenericException e) {
			assertTrue(e.getErrorList().contains("Application Role not found in LDAP Server"));
		}
	}
}
