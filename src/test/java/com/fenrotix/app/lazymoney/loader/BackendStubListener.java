package com.fenrotix.app.lazymoney.loader;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import org.conscrypt.Conscrypt;

import java.net.URI;
import java.security.Security;

import stubs.BackendStub;

/** Starts the stub backend (stubs/) before the tests, on the port of the lazymoney.server setting and the next one. */
public class BackendStubListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        // the app's HTTPS client under Robolectric is Conscrypt; a server on the JDK's own TLS resets its handshakes
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
        int port = URI.create(System.getProperty("lazymoney.server")).getPort();
        BackendStub.start(port, System.getProperty("lazymoney.keystore"));
        // a second one with no accounts refuses every token: a server that keeps answering 401
        BackendStub.start(port + 1, System.getProperty("lazymoney.keystore"));
    }
}
