/*
 * Two thread-safe maps, one for IQ parsers and one for extension parsers, reached through a single
 * instance that is built eagerly. Every add and get turns the element name and namespace into one
 * string key. A lookup therefore finds a parser only when both parts match exactly what was
 * registered.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of the parsers for IQ children and extensions, keyed by element name and
 * namespace. Registering a key again replaces its parser.
 */
public final class ProviderManager {

    private static final ProviderManager sInstance = new ProviderManager();

    private final Map<String, IQProvider> mIQProviders = new ConcurrentHashMap<String, IQProvider>();
    private final Map<String, PacketExtensionProvider> mExtensionProviders =
            new ConcurrentHashMap<String, PacketExtensionProvider>();

    private ProviderManager() {
    }

    public static ProviderManager getInstance() {
        return sInstance;
    }

    /**
     * Joins the two parts with a space: ("query", "jabber:iq:roster") gives "query
     * jabber:iq:roster".
     */
    private static String key(String elementName, String namespace) {
        return elementName + ' ' + namespace;
    }

    public void addIQProvider(String elementName, String namespace, IQProvider provider) {
        // ConcurrentHashMap rejects null values, so registering a null provider throws
        // NullPointerException.
        mIQProviders.put(key(elementName, namespace), provider);
    }

    public IQProvider getIQProvider(String elementName, String namespace) {
        // Returns null when nothing is registered under the pair.
        return mIQProviders.get(key(elementName, namespace));
    }

    public void addExtensionProvider(String elementName, String namespace,
            PacketExtensionProvider provider) {
        mExtensionProviders.put(key(elementName, namespace), provider);
    }

    public PacketExtensionProvider getExtensionProvider(String elementName, String namespace) {
        return mExtensionProviders.get(key(elementName, namespace));
    }
}
