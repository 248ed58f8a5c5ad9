/*
 * Runs the directory facade's login, name lookup, password change and role jobs against an
 * in-memory UnboundID server. setUp builds that server from the "ldap" bundle and directory.ldif,
 * and tearDown shuts it down, so each test starts from the same imported entries and no password
 * or role change carries into the next test. The login test also starts a second, LDAPS server
 * from the "ldapssl" bundle while the first one keeps running.
 */
package com.lanbelix.serviceldap.facade;

import com.lanbelix.serviceldap.DirectoryServiceBI;
import com.lanbelix.serviceldap.support.LdapGenericException;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.File;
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

	static {
		// the SSL case's temporary certificate doesn't name localhost; read once, before JNDI's first connection
		System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
	}

	/**
	 * Replaced in every setUp and stopped in every tearDown; testGetUserRoles also stops it early.
	 */
	private InMemoryDirectoryServer server;

	private DirectoryServiceBI directoryServiceBI;

	@Override
	protected void setUp() throws Exception {
		// The server is listening before the facade is obtained.
		server = startServer("ldap", null);
		directoryServiceBI = DirectoryServiceFacade.getInstance();
	}

	/** Starts a directory on a bundle's settings, over LDAPS when an SSLUtil is given. */
	private InMemoryDirectoryServer startServer(String bundle, SSLUtil ssl) throws Exception {
		ResourceBundle settings = ResourceBundle.getBundle(bundle);
		// The suffix becomes the base DN, and every entry in directory.ldif must fall under it or
		// the import fails.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(settings.getString("ldap.suffix"));
		// Lets the bundle's ldap.user bind with ldap.password even if the LDIF holds no entry for
		// that DN.
		config.addAdditionalBindCredentials(settings.getString("ldap.user"), settings.getString("ldap.password"));
		// A facade that leaked one connection per login would run out within the ten-login loop of
		// testIsValidUser.
		config.setMaxConnections(5);
		int port = new URI(settings.getString("ldap.url")).getPort();
		config.setListenerConfigs(ssl == null
				? InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null)
				: InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), port,
						ssl.createSSLServerSocketFactory(), null));
		InMemoryDirectoryServer started = new InMemoryDirectoryServer(config);
		// true clears any existing entries before the import; the file is read from the classpath
		// root.
		started.importFromLDIF(true, new LDIFReader(getClass().getResourceAsStream("/directory.ldif")));
		started.startListening();
		return started;
	}

	@Override
	protected void tearDown() {
		// true also closes connections the facade still holds.
		server.shutDown(true);
	}

	/**
	 * Sorts a copy so the facade's list is left as it is, and so assertions don't depend on the
	 * order the server returns. Natural String order puts uppercase first, so "comercial" sorts
	 * after "Tesoreria".
	 */
	private static List<String> sorted(List<String> values) {
		List<String> copy = new ArrayList<String>(values);
		Collections.sort(copy);
		return copy;
	}

	public void testIsValidUser() throws Exception {
		assertTrue(directoryServiceBI.isValidUser("1000001", "PASSWORD_PLACEHOLDER"));
		assertFalse(directoryServiceBI.isValidUser("1000001", "wrong"));
		// An LDAP simple bind with an empty password is an unauthenticated bind that the server
		// accepts, so the facade must refuse it on its own.
		assertFalse(directoryServiceBI.isValidUser("1000001", ""));
		// each login releases its connection: the directory takes at most 5
		for (int i = 0; i < 10; i++) {
			assertTrue(directoryServiceBI.isValidUser("1000001", "PASSWORD_PLACEHOLDER"));
		}
		// with ldap.ssl=Y the user's own bind goes over SSL too
		ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test", "JKS");
		// JNDI reads these default trust store properties when it creates its SSL socket factory,
		// so they are set before the facade first connects over SSL.
		System.setProperty("javax.net.ssl.trustStore", keyStore.getFirst().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(keyStore.getSecond()));
		// Both servers run at once, so ldapssl's ldap.url must name a different port from ldap's.
		InMemoryDirectoryServer sslServer = startServer("ldapssl",
				new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond()), new TrustAllTrustManager()));
		try {
			assertTrue(DirectoryServiceFacade.getInstance("ldapssl").isValidUser("1000001", "PASSWORD_PLACEHOLDER"));
		} finally {
			// Stopped in finally so a failed assertion still frees the port.
			sslServer.shutDown(true);
		}
	}

	public void testGetName() throws LdapGenericException {
		assertEquals("Botero", directoryServiceBI.getName("1000002", "PASSWORD_PLACEHOLDER"));
	}

	public void testChangeUserPassword() {
		// A refused change leaves the old password in place, which the next line relies on.
		assertFalse(directoryServiceBI.changeUserPassword("1000003", "wrong", "NEW_PASSWORD"));
		assertTrue(directoryServiceBI.changeUserPassword("1000003", "OLD_PASSWORD_PLACEHOLDER", "NEW_PASSWORD"));
		assertTrue(directoryServiceBI.isValidUser("1000003", "NEW_PASSWORD"));
		assertFalse(directoryServiceBI.isValidUser("1000003", "OLD_PASSWORD_PLACEHOLDER"));
	}

	public void testGetUserRoles() throws LdapGenericException {
		// With true, a role of the other application, Consulta_Cpp, is added to the user's two
		// roles.
		assertEquals(Arrays.asList("Administrador", "Tesoreria"), sorted(directoryServiceBI.getUserRoles("1000005")));
		assertEquals(Arrays.asList("Administrador", "Consulta_Cpp", "Tesoreria"),
				sorted(directoryServiceBI.getUserRoles("1000005", true)));
		// an unreachable directory gives no roles, not a NullPointerException
		server.shutDown(true);
		// Fetched again after the shutdown, so this call reaches no server.
		assertTrue(DirectoryServiceFacade.getInstance().getUserRoles("1000005").isEmpty());
	}

	public void testGetApplicationRoles() throws LdapGenericException {
		assertEquals(Arrays.asList("Administrador", "Auditoria", "Riesgos", "Tesoreria", "comercial"),
				sorted(directoryServiceBI.getApplicationRoles()));
		// true widens the result from five roles to eight.
		assertEquals(Arrays.asList("Administrador", "Auditoria", "Cedula_Cafetera", "Consulta_Cpp", "Gestion_Riesgos", "Riesgos",
				"Tesoreria", "comercial"), sorted(directoryServiceBI.getApplicationRoles(true)));
	}

	public void testChangeUserRoles() throws LdapGenericException {
		// 1000004 leaves Riesgos and Auditoria, which sits one OU further down
		assertTrue(directoryServiceBI.changeUserRoles("1000004", Arrays.asList("Administrador", "comercial")));
		assertEquals(Arrays.asList("Administrador", "comercial"), sorted(directoryServiceBI.getUserRoles("1000004")));
		// the other application's role is left as it was
		assertEquals(Arrays.asList("Administrador", "Cedula_Cafetera", "comercial"),
				sorted(directoryServiceBI.getUserRoles("1000004", true)));
		try {
			directoryServiceBI.changeUserRoles("1000004", Arrays.asList("No_Such_Role"));
			fail("an unknown role must be refused");
		} catch (LdapGenericException e) {
			// The same text is both in the error list and the message.
			assertTrue(e.getErrorList().contains("Application Role not found in LDAP Server"));
			assertEquals("Application Role not found in LDAP Server", e.getMessage());
		}
	}
}
