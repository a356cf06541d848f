/*
 * Downloads an XML update manifest from a URL and extracts the entry describing the
 * libFireJudge.so native library. A version-specific files block is preferred over the generic
 * one, and item attributes are copied into a FileDesc.
 */
package com.ralratia.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// so文件描述
class UpdateDesc
{
	/**
	 * Replaced by a fresh empty FileDesc on each parse and only filled if a matching item is
	 * found.
	 */
	FileDesc soFileDesc;
	
	public UpdateDesc()
	{

	}
	
	public void parse(String urlUpdate,String verLocal) throws Exception
	{
		soFileDesc = new FileDesc();
		URL url = new URL(urlUpdate);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        InputStream is = conn.getInputStream();
		DocumentBuilderFactory factory = 
		DocumentBuilderFactory.newInstance();
        // reject DTDs where the parser supports it, so remote XML cannot pull in external entities
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder builder  = factory.newDocumentBuilder();   // 语法解析器
        // 分析xml
        org.w3c.dom.Document doc = builder.parse(is); 
        is.close();
        
        // 获取根节点 
        Element rootElement = doc.getDocumentElement();
        // 获得文件列表的files节点
        NodeList lists = rootElement.getElementsByTagName("files"+verLocal);
         if(lists.getLength() == 0)
         {
         	lists = rootElement.getElementsByTagName("files");
         }
        
        if(lists.getLength() > 0)
        {
	        Element filesElm = (Element)lists.item(0);
	        // 将所有文件都列出来
	        NodeList items = filesElm.getElementsByTagName("item");
	        for(int i = 0; i < items.getLength(); i++)
	        {
	        	FileDesc fd = new  FileDesc();
	        	Element itemElm = (Element)items.item(i);
	    		// Missing attributes leave the field at its default, null or 0.
	    		if(itemElm.hasAttribute("fn"))
	    		{
	    			fd.fileName = itemElm.getAttribute("fn");
	    		}
	     		if(itemElm.hasAttribute("url"))
	    		{
	    			fd.url = itemElm.getAttribute("url");
	    		}
	    		if(itemElm.hasAttribute("ver"))
	    		{	   
	    			fd.version = VersionManager.strToVer(itemElm.getAttribute("ver"));
	    		}
	    		if(itemElm.hasAttribute("md5"))
	    		{	   
	    			fd.md5 = itemElm.getAttribute("md5");
	    		}
	    		if(itemElm.hasAttribute("len"))
	    		{	   
	    			// A non-numeric len throws NumberFormatException, which leaves parse through
	    			// its throws clause.
	    			fd.len = Long.parseLong(itemElm.getAttribute("len"));
	    		}
	    		
	    		if(fd.fileName.equals("libFireJudge.so"))
	    		{
	    			soFileDesc = fd;
	    			// Stops at the first item with that name; later items are never read.
	    			return;
	    		}
	        }
        }
	}
}
