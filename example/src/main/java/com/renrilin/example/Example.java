/*
 * Prints this host's network facts, its effective maximum path length, and a Windows access mask
 * mapped to Java ACL permissions and back. Only when a base URL argument is given does it also
 * perform a GET and a download against that URL. main builds the requester from an Example
 * instance, so every getter below feeds the requester's setup. The instance holds nothing but the
 * URL from args[0]. The local printouts run first, so they are already printed even if a request
 * later fails.
 */
package com.renrilin.example;

import com.renrilin.http.HttpClientFactory;
import com.renrilin.net.ClientNetwork;
import com.renrilin.net.proxy.ProxyAddressOrDirect;
import com.renrilin.net.proxy.pac.ProxyAutoConfigEvaluator;
import com.renrilin.os.win.WindowsPathCapabilities;
import com.renrilin.os.win.metadata.ACLMappingUtil;
import com.renrilin.rest.jackson.JsonSerializerDeserializer;
import com.renrilin.rest.requester.IRestRequesterConfig;
import com.renrilin.rest.requester.IRestRequesterFactory;
import com.renrilin.rest.requester.IRestResponse;
import com.renrilin.rest.requester.IRestSerializerDeserializer;
import com.renrilin.rest.requester.RequestAuthProvider;
import com.renrilin.rest.requester.RestRequester;
import com.renrilin.ssl.ITrustManagerProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntryPermission;
import java.util.List;
import java.util.Set;

/**
 * Prints this machine's network facts, its path-length limit and an ACL mapping; given a base URL,
 * also GETs it and downloads it to a file. As the library's callers do, it implements the requester
 * config itself.
 */
public class Example implements IRestRequesterConfig {
    /**
     * The only per-instance state, returned unchanged by getUrlPrefix, so the command-line
     * argument is the whole URL prefix; the API prefix is empty and request paths are "".
     */
    private final String baseUrl;

    private Example(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static void main(String[] args) throws IOException {
        ClientNetwork network = new ClientNetwork();
        System.out.println("Computer name: " + network.getComputerName());
        System.out.println("Host address: " + network.getComputerHostAddress());
        System.out.println("Connected: " + network.isConnected());
        System.out.println("Effective max path length: " + WindowsPathCapabilities.getEffectiveMaxPathLength());

        // Printing this mask, then the mask rebuilt from its mapped permission set, lets the two
        // hex values be compared to see whether the mapping round-trips.
        int readAndExecute = 0x001200A9;
        Set<AclEntryPermission> permissions = ACLMappingUtil.windowsAclMaskToJavaAclEntryPermissions(readAndExecute);
        System.out.printf("Access mask 0x%08X: %s%n", readAndExecute, permissions);
        System.out.printf("Mapped back: 0x%08X%n", ACLMappingUtil.javaAclEntryPermissionsToWindowsAclMask(permissions));

        // Without an argument the program ends after the local facts, and no Example instance or
        // requester is ever created.
        if (args.length > 0) {
            RestRequester requester = new RestRequester(new Example(args[0]));
            IRestResponse response = requester.get("").noAuthentication().execute();
            System.out.println("GET " + args[0] + ": status " + response.getStatus() + ", body length " + response.getBody().length());

            // A fresh temporary directory gives a target path that does not exist yet. It is never
            // deleted here, so each run leaves its download behind.
            Path file = Files.createTempDirectory("renrilin-example").resolve("download");
            // assertOK is called on the download's response before Files.size reads the file.
            requester.download("", file.toString()).noAuthentication().execute().assertOK();
            System.out.println("Downloaded to " + file + ": " + Files.size(file) + " bytes");
        }
    }

    public String getUrlPrefix() {
        return baseUrl;
    }

    public String getApiPrefix() {
        return "";
    }

    public List<ProxyAddressOrDirect> getProxyAddresses() {
        return List.of();
    }

    public Path getProxyAutoConfigFile() {
        return null;
    }

    public boolean isDefaultToBasicAuth() {
        return false;
    }

    public String getDefaultUsername() {
        return null;
    }

    public String getDefaultPassword() {
        return null;
    }

    /**
     * Socket and connect timeouts are both ten seconds, written in milliseconds as the method
     * names state.
     */
    public long getSocketTimeoutMs() {
        return 10_000;
    }

    public long getConnectTimeoutMs() {
        return 10_000;
    }

    public boolean isVerifySsl() {
        return true;
    }

    public boolean isUseInProduction() {
        return false;
    }

    public String getUserAgent() {
        return "renrilin-example";
    }

    public List<ITrustManagerProvider> getTrustManagerProviders() {
        return List.of();
    }

    public RequestAuthProvider getRequestAuthProvider() {
        return null;
    }

    public IRestSerializerDeserializer getSerializerDeserializer() {
        return new JsonSerializerDeserializer();
    }

    public HttpClientFactory getHttpClientFactory() {
        return new HttpClientFactory();
    }

    public ProxyAutoConfigEvaluator getProxyAutoConfigEvaluator() {
        return null;
    }

    public IRestRequesterFactory getRestRequesterFactory() {
        return null;
    }
}
