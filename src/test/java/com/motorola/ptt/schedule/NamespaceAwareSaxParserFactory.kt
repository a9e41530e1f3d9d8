package com.motorola.ptt.schedule

import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

/**
 * Android's SAX parsers report local names by default (its factory leaves the reader's namespace
 * processing on); the JVM's do not, and TokenRetrieval reads the "jwt" element by its local name.
 * Installed as the JVM's SAXParserFactory, this gives the tests the platform's default.
 */
class NamespaceAwareSaxParserFactory : SAXParserFactory() {
    private val factory: SAXParserFactory =
        newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null)

    init {
        factory.setNamespaceAware(true)
    }

    override fun newSAXParser(): SAXParser = factory.newSAXParser()
    override fun setNamespaceAware(awareness: Boolean) = factory.setNamespaceAware(awareness)
    override fun isNamespaceAware() = factory.isNamespaceAware()
    override fun setFeature(name: String, value: Boolean) = factory.setFeature(name, value)
    override fun getFeature(name: String) = factory.getFeature(name)

    companion object {
        fun install() = System.setProperty("javax.xml.parsers.SAXParserFactory",
            NamespaceAwareSaxParserFactory::class.java.name)
    }
}
