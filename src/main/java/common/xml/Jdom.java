/*
 * Reads text values out of XML using JDOM and XPath. Two overloads parse a document from a URI
 * with external entities and external DTD loading switched off. The other two query an Element the
 * caller already holds. Every query starts with "//", so it searches the whole document containing
 * the context node, not just that node's descendants. JDOMException and IOException are logged and
 * rethrown as MyException with a fixed message.
 */
package common.xml;

import common.exception.MyException;
import common.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class Jdom
{

  /**
   * 按名称列表读取各节点的文本值
   * @param xml String - XML文档的URI
   * @param names ArrayList
   * @return Properties
   * @throws MyException
   */
  public static Properties getElementValue(String xml, ArrayList names)
 throws
      MyException
  {
    try
    {
      // Keyed by each requested name; a name listed twice is written again with the same
      // first-match value.
      Properties pro = new Properties();
      SAXBuilder builder = new SAXBuilder();
      // 禁止解析外部实体
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document d = builder.build(xml);
      Element root = d.getRootElement();

      for (int i = 0; i < names.size(); i++)
      {
        // Only the first matching text node is used. For example, with names ["host"] and
        // <cfg><host> a  b </host></cfg>, getTextNormalize stores "a b".
        Text textNode = (Text) XPath.selectSingleNode(root,
            "//" + (String) names.get(i) + "/text()");

        // A missing element, or one with no text child, maps to "" rather than being left out, so
        // the Properties never receives a null value.
        String nodeTextValue = "";

        if (textNode != null)
        {
          nodeTextValue = textNode.getTextNormalize();
        }
        pro.put( (String) names.get(i), nodeTextValue);
      }

      return pro;

    }
    catch (JDOMException ex)
    {
      // Only the log keeps the cause; callers see just the generic message.
      Log.error(ex);
      throw new MyException("Get element value error!");
    }
    catch (IOException ex)
    {
      Log.error(ex);
      throw new MyException("Get element value error!");
    }
  }

  /**
   * 本方法主要用于执行XPATH，返回一节点值
   * @param node Element
   * @param name String
   * @throws MyException
   * @return String
   */
  public static String getElementValue(Element node, String name) throws
      MyException
  {
    try
    {
      // The "//" prefix ignores where node sits in the tree and matches the first text node of any
      // element called name in its document.
      Text textNode = (Text) XPath.selectSingleNode(node,
          "//" + name + "/text()");

      if (textNode != null)
      {
        return textNode.getTextNormalize();
      }

      // No match gives the same result as an element with no text, so callers cannot tell the two
      // apart.
      return "";
    }
    catch (JDOMException ex)
    {
      Log.error(ex);
      throw new MyException("Get element value error!");
    }
  }

  /**
   * 本方法主要用于执行XPATH，返回一组节点值
   * @param node Element
   * @param name String
   * @throws MyException
   * @return ArrayList
   */
  public static ArrayList getElementValues(Element node, String name) throws
      MyException
  {
    try
    {
      ArrayList list = new ArrayList();
      // Collects every matching text node in document order, one list entry per text node. An
      // element whose text is split by child elements yields several entries.
      List nodes = XPath.selectNodes(node, "//" + name + "/text()");

      for (int i = 0; i < nodes.size(); i++)
      {
        Text textNode = (Text) nodes.get(i);

        String nodeTextValue = null;

        if (textNode != null)
        {
          nodeTextValue = textNode.getTextNormalize();
        }

        list.add(nodeTextValue);

      }

      return list;

    }
    catch (JDOMException ex)
    {
      Log.error(ex);
      throw new MyException("Get element values error!");
    }

  }

  /**
   * 获取名称/值对中的值
   * @param node String - XML文档的URI
   * @param tagName String
   * @param attribute String - value属性的值
   * @param value String - 子节点名称
   * @throws MyException
   * @return String
   */
  public static String getElementValue(String node, String tagName, String
      attribute, String value) throws MyException
  {
    try
    {
      SAXBuilder builder = new SAXBuilder();
      // 禁止解析外部实体
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document d = builder.build(node);
      Element root = d.getRootElement();
      // 属性值通过变量传入，避免拼接到表达式中
      XPath path = XPath.newInstance("//" + tagName + "[@value=$attr]");
      path.setVariable("attr", attribute);
      // Example: tagName "item" and attribute "port" against <item
      // value="port"><text>80</text></item> selects that item. With value "text" the method then
      // returns "80".
      Element element = (Element) path.selectSingleNode(root);

      if (element == null)
      {
        return "";
      }

      // If the matched element has no child called value, JDOM returns null here, unlike the ""
      // returned when no element matches.
      return element.getChildText(value);
    }
    catch (JDOMException ex)
    {
      Log.error(ex);
      throw new MyException("Get element value error!");
    }
    catch (IOException ex)
    {
      Log.error(ex);
      throw new MyException("Get element value error!");
    }
  }

}
