// Stand-in for ksoap2's SoapSerializationEnvelope: writes bodyOut (a SoapObject) as the SOAP 1.2
// body, and reads a reply body into a tree: an element with child elements becomes a SoapObject,
// a leaf a SoapPrimitive of its text.
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** true: the method's properties are elements in the method's namespace (.NET style); false: unqualified. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/** The first child of the reply's body element (e.g. the Result of a MethodResponse), or null. */
	public Object getResponse() {
		if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0) {
			return ((SoapObject) bodyIn).getProperty(0);
		}
		return null;
	}

	@Override
	public String write() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		SoapObject method = (SoapObject) bodyOut;
		if (dotNet) {
			xml.append('<').append(method.name).append(" xmlns=\"").append(escape(method.namespace)).append("\">");
			writeProperties(xml, method);
			xml.append("</").append(method.name).append('>');
		} else {
			xml.append("<n0:").append(method.name).append(" xmlns:n0=\"").append(escape(method.namespace)).append("\">");
			writeProperties(xml, method);
			xml.append("</n0:").append(method.name).append('>');
		}
		return xml.append("</soap:Body></soap:Envelope>").toString();
	}

	private void writeProperties(StringBuilder xml, SoapObject object) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.propertyNames.get(i);
			Object value = object.propertyValues.get(i);
			xml.append('<').append(name).append('>');
			if (value instanceof SoapObject) {
				writeProperties(xml, (SoapObject) value);
			} else if (value != null) {
				xml.append(escape(value.toString()));
			}
			xml.append("</").append(name).append('>');
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (ENV.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
			read(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		bodyIn = null;
		if (parser.nextTag() == XmlPullParser.START_TAG) {
			boolean fault = ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
			Object body = read(parser);
			if (fault) {
				throw new IOException("SOAP Fault: " + body);
			}
			bodyIn = body;
		}
	}

	/** Reads the element at the parser's start tag up to its end tag. */
	private static Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				object.addProperty(name, read(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
		if (object.getPropertyCount() > 0) {
			return object;
		}
		return new SoapPrimitive(object.namespace, object.name, text.toString());
	}
}
