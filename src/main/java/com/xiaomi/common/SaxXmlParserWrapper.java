/*
 * Runs a SAX parse of a stream into the caller's handler and folds the three checked failures of
 * setup, parsing and reading into one ConfigParserException, with the original as its cause.
 */
package com.xiaomi.common;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class SaxXmlParserWrapper {
	public static class ConfigParserException extends Exception {
		private static final long serialVersionUID = 1L;

		public ConfigParserException(Throwable cause) {
			super(cause);
		}
	}

	private SaxXmlParserWrapper() {
	}

	/**
	 * Runs a namespace-aware SAX parser over the stream, so the handler gets local names.
	 */
	public static void parse(InputStream in, DefaultHandler handler) throws ConfigParserException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// A new factory and parser per call, so nothing is shared between parses.
			factory.newSAXParser().parse(in, handler);
		} catch (ParserConfigurationException e) {
			throw new ConfigParserException(e);
		} catch (SAXException e) {
			throw new ConfigParserException(e);
		} catch (IOException e) {
			throw new ConfigParserException(e);
		}
	}
}
