/*
 * Lazily loads localised text from the updateString.xml asset into a static map on the first
 * getText call. Each element directly under the root becomes an entry keyed by its tag name, with
 * its text content as the value. A later duplicate tag overwrites an earlier one.
 */
package com.ralratia.util;

import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextManager {
	private static HashMap<String,String> textMap = null;
	
	public static String getText(String key){
		// The map is created before parsing, so if parsing fails the map stays empty, the file is
		// never read again, and lookups return null.
		if(textMap == null){
			textMap = new HashMap<String,String>();
			parse("updateString.xml");
		}
		
		return textMap.get(key);
	}
	
	private static void parse(String fileName){
		try{
			AssetManager am = Cocos2dxActivity.getContext().getResources().getAssets();
			InputStream is = am.open(fileName);
			DocumentBuilderFactory factory = 
					DocumentBuilderFactory.newInstance();
            DocumentBuilder builder  = factory.newDocumentBuilder();   // 语法解析器
            // 分析xml
            org.w3c.dom.Document doc = builder.parse(is); 
            is.close();
            
            // 获取根节点 
            Element rootElement = doc.getDocumentElement();
            // 获得根节点下所有子节点
            NodeList lists = rootElement.getChildNodes();
            
            for( int i = 0; i < lists.getLength(); i++)
            {
            	Node nd = lists.item(i);
            	if(nd.getNodeType() == Node.ELEMENT_NODE){
            		Element itemElm = (Element)nd;
            		textMap.put(itemElm.getNodeName(), itemElm.getTextContent());
            	}
            }
          
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
}
