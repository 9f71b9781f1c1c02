/*
 * Reads repeated XML records into a list of maps and writes records back out, using the XmlPull
 * parser and serializer passed in. xmlPull walks parser events from the parser's current position.
 * Each START_TAG named nodeName opens a new map holding that tag's attributes, and the id, name,
 * type, key and value children are added under counter keys. The matching END_TAG then appends the
 * map to contents. xmlWrite emits elements through the serializer. The map, the counter and the
 * list are instance fields, so they carry over between calls.
 */
package org.dalnovex.lib.service.cmd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * @comments 基于XmlPull的xml解析与写入工具类
 */
public class XmlPullHelper {
	
	@SuppressWarnings("unchecked")
	private ArrayList<Map<String,Object>> contents = new ArrayList<Map<String,Object>>();
	
	/**
	 * 下面是把XML文件转为数组map存储
	 */
	private Map<String,Object> map = null; 
	/**
	 * Counter for the child keys; it is never reset, so a second record's first child gets the
	 * next number rather than "0".
	 */
	private int index = -1;
	
	private XmlPullParser parser;
	private XmlSerializer serializer;
	/**
	 * The parser must already have its input and the serializer its output, since neither is
	 * configured here.
	 */
	public XmlPullHelper(XmlPullParser parser,XmlSerializer serializer){
		this.parser = parser;
		this.serializer = serializer;
	}
	/**
	 * 
	 * @param nodeName 要解析的节点名称
	 * @return 每个节点的属性及子元素内容
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String,Object>> xmlPull(String nodeName) throws XmlPullParserException, IOException{
		int eventType = parser.next();
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch (parser.getEventType()) {
				case XmlPullParser.START_TAG://开始元素事件
					if(parser.getName()!=null && parser.getName().equals(nodeName)){//获取元素名称
						map = new HashMap<String, Object>();
						for(int i=0;i<parser.getAttributeCount(); i++){
							map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
					}else{
						if(map != null && parser.getName() != null){
							if("id".equals(parser.getName())){
								index++;
								// nextText returns the child's text and leaves the parser on that
								// child's END_TAG; with index at -1, <id>5</id> is stored as "0" →
								// "5".
								map.put(index+"", parser.nextText());
							}else if("name".equals(parser.getName())){
								index++;
								map.put(index+"", parser.nextText());
							}else if("type".equals(parser.getName())){
								index++;
								map.put(index+"", parser.nextText());
							}else if("key".equals(parser.getName())){
								index++;
								map.put(index+"", parser.nextText());
							}else if("value".equals(parser.getName())){
								index++;
								map.put(index+"", parser.nextText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if(parser.getName().equals(nodeName)){//元素结束
						if(map != null){
							// The same contents list is returned on every call, so records from
							// earlier calls stay in it.
							contents.add(map);
						}
					}
					break;
				default:
					break;
			}
			eventType = parser.next();
		}
		return contents;
	}
	
	/**
	 * xmlWrite方法
	 * @parameter fileName 文件名 rootTag 根标签
	 *  childTag 根下子标签 paramTag 子标签下的属性标签
	 *  contentsTag 标签内容 contentsParams  标签参数内容
	 * @exception XmlPullParserException,IOException暂不处理
	 * @return 无返回值
	 * @comments 专门解析写入元素
	 */
	@SuppressWarnings("unchecked")
	public void xmlWrite(String fileName, String rootTag, String[] childTag, String[] paramTag, 
		ArrayList<Map<String,Object>> contentsTag, ArrayList<Map<String,Object>> contentsParams) throws XmlPullParserException,
		IOException {
		serializer.startDocument("UTF-8", true);
			// Writes one rootTag element for each entry in contentsTag, one after another.
			for (int i = 0; i < contentsTag.size(); i++) {
				serializer.startTag(null, rootTag);
				for (int j = 0; j < childTag.length; j++) {
					serializer.startTag(null, childTag[j]);
					// If a child tag has no entry in the record's map, get returns null and
					// toString throws a NullPointerException.
					serializer.text(contentsTag.get(i).get(childTag[j]).toString());
					serializer.endTag(null, childTag[j]);
				}
				serializer.startTag(null, "params");
				// Every record gets the whole contentsParams list written inside it.
				for (int y = 0; y < contentsParams.size(); y++) {
					serializer.startTag(null, "param");
					for (int z = 0; z < paramTag.length; z++) {
						serializer.startTag(null, paramTag[z]);
						// Only the first paramTag takes the "key" value and all later ones take
						// "value", so {"k","v"} gives <k>key</k><v>value</v>.
						if (z == 0) {
							serializer.text(contentsParams.get(y).get("key").toString());
						} else {
							serializer.text(contentsParams.get(y).get("value").toString());
						}
						serializer.endTag(null, paramTag[z]);
					}
					serializer.endTag(null, "param");
				}
				serializer.endTag(null, "params");
				serializer.endTag(null, rootTag);
			}
		serializer.endDocument();
	}
}
