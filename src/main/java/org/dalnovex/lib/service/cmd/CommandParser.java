/*
 * Converts SocketData to and from the XML used on the socket. encode flattens the header (id,
 * name, type) and each parameter into maps, and XmlPullHelper writes them under a "command" root.
 * decode has XmlPullHelper read the "command" element into maps keyed by position, then rebuilds
 * SocketData from them. Every encode reuses the two list fields and dataMap, so a list returned
 * earlier changes on the next call.
 */
package org.dalnovex.lib.service.cmd;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 在实体对象和XML之间转换
 */
public class CommandParser {

	Map<String, Object> dataMap;
	ArrayList<Map<String, Object>> commandEntries = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> paramEntries = new ArrayList<Map<String, Object>>();

	public String encode(SocketData sData) {

		return saveXmlParser(dataToArrayList(sData), dataToArrayListParams(sData));
	}

	public ArrayList<Map<String, Object>> dataToArrayList(SocketData sData) {

		commandEntries.clear();
		dataMap = new HashMap<String, Object>();
		dataMap.put("id", sData.commandId);
		dataMap.put("name", sData.commandName);
		dataMap.put("type", sData.type);
		commandEntries.add(dataMap);

		return commandEntries;
	}

	public ArrayList<Map<String, Object>> dataToArrayListParams(SocketData sData) {

		paramEntries.clear();
		// params must be non-null; an empty list writes no parameters.
		for (int i = 0; i < sData.params.size(); i++) {
			dataMap = new HashMap<String, Object>();
			dataMap.put("key", sData.params.get(i).key);
			dataMap.put("value", sData.params.get(i).value);
			paramEntries.add(dataMap);
		}

		return paramEntries;
	}

	public String saveXmlParser(
			ArrayList<Map<String, Object>> commandEntries,
			ArrayList<Map<String, Object>> paramEntries) {

		StringWriter sw = new StringWriter();
		try {
			XmlSerializer serializer = Xml.newSerializer();
			XmlPullHelper xmlPull = new XmlPullHelper(null, serializer);
			String[] childTags = { "id", "name", "type" };
			String[] paramTags = { "key", "value" };
			serializer.setOutput(sw);
			xmlPull.xmlWrite("command", "command", childTags ,paramTags,commandEntries, paramEntries);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return sw.toString();
	}

	public SocketData decode(String xml) {

		return arrayListToData(readXmlParser(xml));
	}

	public ArrayList<Map<String, Object>> readXmlParser(String xml) {

		XmlPullParser parser = Xml.newPullParser();
		XmlPullHelper xmlPull = new XmlPullHelper(parser, null);
		// Stays null when parsing fails, and decode then throws from arrayListToData.
		ArrayList<Map<String, Object>> contents = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		try {
			
			if (xml != null)
				parser.setInput(bis, "utf-8");
			contents = xmlPull.xmlPull("command");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contents;
	}

	// 将readXmlParser的返回值ArrayList<Map<String,Object>>封装为SocketData
	public SocketData arrayListToData(
			ArrayList<Map<String, Object>> lists) {

		SocketData sd = new SocketData();
		sd.params = new ArrayList<CommandParams>();
		CommandParams cparam = null;
		for (int i = 0; i < lists.size(); i++) {
			Map<String, Object> dataMap = lists.get(i);
			// Keys "0" to "2" hold id, name and type, and a missing key or a non-numeric id
			// throws. Each map overwrites the header, so the last map wins, while parameters from
			// all maps accumulate.
			sd.commandId = Integer.parseInt(dataMap.get("0").toString());
			sd.commandName = dataMap.get("1").toString();
			sd.type = dataMap.get("2").toString();
			// From key "3" on, each odd key is a parameter key and the next even key holds its
			// value. A map of size 7 gives two parameters; in a map of size 6 the lone key at "5"
			// is dropped.
			for (int j = 3; j < dataMap.size(); j++) {

				if (j % 2 == 1) {
					cparam = new CommandParams();
					cparam.key = dataMap.get(j + "").toString();
				} else {
					cparam.value = dataMap.get(j + "").toString();
					sd.params.add(cparam);
				}
			}
		}
		return sd;
	}

}
