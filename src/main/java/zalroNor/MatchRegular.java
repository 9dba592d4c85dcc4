/*
 * Hive function that checks a list of string fields against rule cases in an XML file on HDFS and
 * returns the description text of the first case whose condition matches, or a message string when
 * input, path, parsing or matching fails. evaluate validates input, builds and checks the file
 * path, parses the XML, and walks each case's condition elements. ismatched tests one condition
 * with matchDetail and, on success, stores the case description in g_desc, which evaluate then
 * returns.
 */
package zalroNor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;


public class MatchRegular extends UDF {

	/**
	 * Written by ismatched just before it returns true and read by evaluate right after, so the
	 * two calls must stay paired in that order.
	 */
	private String g_desc = "";

	/**
	 * Returns a text result in every outcome: the matched description, a Chinese status message,
	 * or an exception message.
	 */
	public String evaluate(List<String> args, String fileName) {
		if(args == null || args.size() == 0)
			return "输入的参数列为空";
		
		if(fileName == null || fileName.isEmpty())
			return "配置文件路径为空";
		
		// Null fields become empty strings in place, so the caller's list must allow set, and
		// later regex matching never sees null.
		for(int i = 0;i < args.size(); i++){
			if(args.get(i) == null)
				args.set(i, "");
		}	
		
		String baseDir = "/app/biglog/biglog_relyfiles/" + "/music/";
		// The name appears twice, as a directory and as the file inside it, below a "__empty__"
		// segment.
		String filePath =  baseDir + fileName +"/__empty__/"+ fileName;
		// For example, fileName "../x" normalizes to ".../biglog_relyfiles/x/x", which is outside
		// the music directory, so it is rejected before any HDFS access.
		if(!isInsideBase(baseDir, filePath))
			return "配置文件路径非法";
		//加载xml配置
		DocumentBuilder dombuilder = null;
		InputStream is = null;
	    DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
	    try {
	    	
			Configuration conf = new Configuration();
			conf.set("fs.default.name","hdfs://hdfs-cluster.example:54310");
			conf.set("hadoop.job.ugi","USER_PLACEHOLDER,GROUP_PLACEHOLDER");
					
			FileSystem fs = FileSystem.get(conf);
	      //不解析外部实体
	      domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      dombuilder = domfac.newDocumentBuilder();
	  	  is = fs.open(new Path(filePath));
	      // The parser is set not to load external general or parameter entities before the file
	      // is read.
	      Document doc = dombuilder.parse(is);                                                                                                       

	      //document对象holds the entire XML tree, to access the tree, we need get Root node
	      //we retrieve all child nodes from root
	      Element root = doc.getDocumentElement();
	      NodeList nodes = root.getChildNodes();
	      //The Node interface represents a single node in the document tree 
	      Node node = null;
	      Node con = null;
	      if(nodes != null)
	       for (int i = 0; i < nodes.getLength(); i++) {//多个case
	    	   node = nodes.item(i);
	           if(node instanceof Element) {//element主要存储结构树的节点
	        	   con = node.getFirstChild();
	        	   while(con != null){//获取一个case下的子节点
	        		   if(!(con instanceof Element)){
	        			   con = con.getNextSibling();
	        			   continue;
	        		   }else if(!con.getNodeName().contains("condition")){
	        			   con = con.getNextSibling();
	        			   continue;
	        		   }
	            	   
	        		   // The first condition that matches ends the whole search, so later cases
	        		   // are never checked.
	        		   if( ismatched(args, con) ){
	        			   return g_desc;
	        		   }
	        		   con = con.getNextSibling();
	               }
	           }
	           else
	        	   continue;
	           }
	       else
	    	   return "当前" + root.getNodeName() + "节点没有子结点";
	     } catch (ParserConfigurationException e) {
	        return e.getMessage();//直接返回异常
	     } catch (FileNotFoundException e) {
	        return e.getMessage();
	     } catch (SAXException e) {
	        return e.getMessage();                                                                                                                                      
	     } catch (IOException e) { 
	        return e.getMessage();
	     }
	     finally {
	        // Runs on every return path, including early returns inside the loop.
	        IOUtils.closeStream(is);//关闭HDFS输入流
	     }
	     // Reached when no condition in any case matched.
	     return "没有匹配的case";
	 }                                                                                                                                                                                                                                                                                                                                                                        

	/**
	 * A condition holds only if every element child passes; a condition with no element children
	 * holds by default.
	 */
	private boolean ismatched(List<String> args, Node condition){
		boolean result = false, is_all_pos_suc = true;
		int index = -1;
		String regular = "";
	    String matchType = "";
	    String strIndex= "";
	    Element ele = null;
	    Node node = condition.getFirstChild();
	    while(node != null){// 当前条件节点下的子节点
	    	if(! (node instanceof Element)){
	    		node = node.getNextSibling();
	    		continue;

	    	}else{
	    		try {
		    		ele = (Element)node;
		            strIndex = ele.getAttribute("pos");
		            if("".equals(strIndex)){
		            		System.out.println( "当前" 
		            				+ node.getParentNode().getParentNode().getNodeName() 
		            				+"节点中某个子结点没有pos属性");
		            		return false;
		            }
		           
		            //获取条件字段所在的位置
	                index = Integer.parseInt(strIndex);
		            matchType = ele.getAttribute("type").trim();
		            if("".equals(matchType)){
		            		System.out.println( "当前" + node.getParentNode().getParentNode().getNodeName() 
		            				+"节点中某个子结点没有type属性");
		            		return false;
		            }
		            //正则匹配值
		            regular = node.getTextContent();//获取子节点的值
		            if("".equals(regular)){
		            		System.out.println( "当前" + node.getParentNode().getParentNode().getNodeName() 
		            				+"节点中某个子结点没有值");
		            		return false;
		            }
		            
		            // A pos outside 0..size-1 fails the condition instead of throwing, for example
		            // pos 3 with two fields.
		            if( index > -1 && index < args.size() )
		            		is_all_pos_suc = matchDetail(args.get(index), matchType, regular);
		            else
		            		is_all_pos_suc = false;
	
		            if(! is_all_pos_suc) //有一个条件不满足
		            		break;
	    		}catch(Exception e){
	    			e.printStackTrace();
	    			return false;//pos或正则非法时条件不成立
	    		}
	    	}
	    	node = node.getNextSibling();
		}
	    
	    if( is_all_pos_suc ){
	    		node = condition;//从条件结点向后寻找描述
	    		// Walks forward from the condition over its siblings to the first node named
	    		// "description"; if none follows, the last sibling's text is used.
	    		while(!"description".equals(node.getNodeName()) && node.getNextSibling() != null)
	    			node = node.getNextSibling();
	    		//临时字段存case下描述
			this.g_desc = node.getTextContent();
			result =  true;
	    }
	    
	  return result;
	 }
	
	/**
	 * Normalizing both paths resolves "." and ".." segments and repeated slashes, so the prefix
	 * check is done on the resolved paths.
	 */
	private static boolean isInsideBase(String baseDir, String filePath){
		try {
			java.nio.file.Path base = Paths.get(baseDir).normalize();
			java.nio.file.Path target = Paths.get(filePath).normalize();
			// A target equal to the base directory itself is rejected.
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Uses find, so a match anywhere in the field is enough; for example, pattern "ab" matches
	 * "xaby".
	 */
	private boolean matchDetail(String arg, String matchType, String regular){
		boolean result = false;
		Pattern p = Pattern.compile(regular);//正则编译
		Matcher m = p.matcher(arg);
		//正则中含有not时结果取反
		if(regular.contains("not")){
			result = true;
			while(m.find())
				result = false;
			return result;
		} else {
			while(m.find())
				result = true;
			return result;
		}
	}
}
