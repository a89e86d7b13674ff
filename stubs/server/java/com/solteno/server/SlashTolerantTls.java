/*
 * Part of the NetCab server stand-in (see NetCabServer): the TLS layer of its HttpsServer. The JDK's HTTP server
 * refuses a request line whose path starts with "//" (400 before any handler), and the app sends exactly that in Ekstra
 * mode ("https://" + "localhost:8443/" + "/NetCabAppServer.asmx/"). This SSLContext hands out engines that, after
 * decrypting, turn "POST //NetCabAppServer.asmx/..." into "POST /NetCabAppServer.asmx/..."; all else is delegated.
 */
package com.solteno.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

final class SlashTolerantTls {

    private SlashTolerantTls() {
    }

    /**
     * Only engines are wrapped. Socket factories come straight from the real context, so
     * connections made through them get no path rewrite.
     */
    static SSLContext wrap(SSLContext real) {
        SSLContextSpi spi = new SSLContextSpi() {
            @Override protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
                    throws KeyManagementException { real.init(km, tm, sr); }
            @Override protected SSLSocketFactory engineGetSocketFactory() { return real.getSocketFactory(); }
            @Override protected SSLServerSocketFactory engineGetServerSocketFactory() { return real.getServerSocketFactory(); }
            @Override protected SSLEngine engineCreateSSLEngine() { return new Engine(real.createSSLEngine()); }
            @Override protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return new Engine(real.createSSLEngine(host, port));
            }
            @Override protected SSLSessionContext engineGetServerSessionContext() { return real.getServerSessionContext(); }
            @Override protected SSLSessionContext engineGetClientSessionContext() { return real.getClientSessionContext(); }
        };
        return new SSLContext(spi, real.getProvider(), real.getProtocol()) { };
    }

    private static final class Engine extends SSLEngine {
        private final SSLEngine e;

        Engine(SSLEngine e) {
            super(e.getPeerHost(), e.getPeerPort());
            this.e = e;
        }

        @Override
        public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length) throws SSLException {
            ByteBuffer dst = dsts[offset];
            int start = dst.position();
            SSLEngineResult r = e.unwrap(src, dsts, offset, length);
            // Unlike the JDK engine, this one rewrites decrypted data, but only when unwrap
            // targets a single buffer and some bytes were produced. Scattered reads and handshake
            // records pass through unchanged.
            if (length != 1 || r.bytesProduced() == 0) {
                return r;
            }
            byte[] plain = new byte[dst.position() - start];
            dst.position(start);
            dst.get(plain);
            // a request line (at the start of the decrypted data or of a line): method, blank, two or more slashes
            String fixed = new String(plain, StandardCharsets.ISO_8859_1).replaceAll("(?m)^([A-Z]+ )/{2,}", "$1/");
            // ISO-8859-1 maps each byte to one char, and the replacement can only remove slashes,
            // so equal lengths mean nothing matched.
            if (fixed.length() == plain.length) {
                return r;
            }
            dst.position(start);
            dst.put(fixed.getBytes(StandardCharsets.ISO_8859_1));
            // The reported bytesProduced shrinks to match: "POST //A" (8 bytes) comes back as
            // "POST /A" with 7 bytes produced.
            return new SSLEngineResult(r.getStatus(), r.getHandshakeStatus(), r.bytesConsumed(), fixed.length());
        }

        @Override public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst)
                throws SSLException { return e.wrap(srcs, offset, length, dst); }
        @Override public Runnable getDelegatedTask() { return e.getDelegatedTask(); }
        @Override public void closeInbound() throws SSLException { e.closeInbound(); }
        @Override public boolean isInboundDone() { return e.isInboundDone(); }
        @Override public void closeOutbound() { e.closeOutbound(); }
        @Override public boolean isOutboundDone() { return e.isOutboundDone(); }
        @Override public String[] getSupportedCipherSuites() { return e.getSupportedCipherSuites(); }
        @Override public String[] getEnabledCipherSuites() { return e.getEnabledCipherSuites(); }
        @Override public void setEnabledCipherSuites(String[] suites) { e.setEnabledCipherSuites(suites); }
        @Override public String[] getSupportedProtocols() { return e.getSupportedProtocols(); }
        @Override public String[] getEnabledProtocols() { return e.getEnabledProtocols(); }
        @Override public void setEnabledProtocols(String[] protocols) { e.setEnabledProtocols(protocols); }
        @Override public SSLSession getSession() { return e.getSession(); }
        @Override public SSLSession getHandshakeSession() { return e.getHandshakeSession(); }
        @Override public void beginHandshake() throws SSLException { e.beginHandshake(); }
        @Override public SSLEngineResult.HandshakeStatus getHandshakeStatus() { return e.getHandshakeStatus(); }
        @Override public void setUseClientMode(boolean mode) { e.setUseClientMode(mode); }
        @Override public boolean getUseClientMode() { return e.getUseClientMode(); }
        @Override public void setNeedClientAuth(boolean need) { e.setNeedClientAuth(need); }
        @Override public boolean getNeedClientAuth() { return e.getNeedClientAuth(); }
        @Override public void setWantClientAuth(boolean want) { e.setWantClientAuth(want); }
        @Override public boolean getWantClientAuth() { return e.getWantClientAuth(); }
        @Override public void setEnableSessionCreation(boolean flag) { e.setEnableSessionCreation(flag); }
        @Override public boolean getEnableSessionCreation() { return e.getEnableSessionCreation(); }
        @Override public SSLParameters getSSLParameters() { return e.getSSLParameters(); }
        @Override public void setSSLParameters(SSLParameters params) { e.setSSLParameters(params); }
        @Override public String getApplicationProtocol() { return e.getApplicationProtocol(); }
        @Override public String getHandshakeApplicationProtocol() { return e.getHandshakeApplicationProtocol(); }
    }
}
