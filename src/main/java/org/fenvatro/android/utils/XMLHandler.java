/*
 * Builds Question objects from an XML form while a SAX parser walks it, so it must be handed to a
 * parser and the getters read only after the parse ends. Each bind element makes a Question keyed
 * by its nodeset and adds that nodeset to an ordered key list. Control elements then look the
 * Question up by a "/data/..." path and make it current, so that later label, value, filter and
 * hint text fills in its fields. Between a subform's start and end, each control found is moved
 * from the main map into a map for that subform, which is stored under the subform's nodeset when
 * the subform closes. The getters walk the key list, so results keep the order of the bind
 * elements.
 */
package org.fenvatro.android.utils;

import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.fenvatro.android.Objects.Question;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler
{
    /**
     * Top-level questions keyed by nodeset: one is added at each bind end, and it is removed again
     * when a control inside a subform claims it.
     */
    private HashMap<String, Question> questions;
    /**
     * Questions of the subform being parsed, keyed by nodeset. It is replaced by a new map at each
     * subform start and stays null until the first one.
     */
    private HashMap<String, Question> subformquestionlist;
    /**
     * The subform question whose ID prefixes control paths while isSubform is set.
     */
    private Question curSubFormQuestion;

    /**
     * Nodesets in the order the bind elements appear. Two binds with the same nodeset add it
     * twice.
     */
    private ArrayList<String> keys;
    /**
     * Path built from the last control's bind attribute. The bind branch of startElement uses a
     * local variable of the same name, which hides this field.
     */
    private String bind;

    //gets the questions of the loaded form
    public Collection<Question> getQuestion()
    {
        // Returns only questions still in the top-level map. For keys [/data/a, /data/s/b], where
        // b was claimed inside subform s, the result is [a].
        keySize = keys.size();
        ArrayList<Question> result = new ArrayList<Question>(keySize);
        for (int i = 0; i < keySize ; i++)
        {
              Question q = questions.get(keys.get(i));
                if( q != null )
                {
                    result.add(q);
                }
                else
                {
                     q = subformquestionlist.get(keys.get(i));
                }
         }
        return result;
    }

    //gets the questions for a subform from the xml list for a parent subform of the loaded form. these questions are stored in its own list
    public Collection<Question> getSubFormQuestions(String nodeset)
    {

        keySize = keys.size();
        ArrayList<Question> result = new ArrayList<Question>(keySize);
        // The nodeset must be one that a closed subform element stored in subFormsQuestions.
        HashMap<String, Question> thisSubFormQuestionsList = subFormsQuestions.get(nodeset);
        for (int i = 0; i < keySize ; i++)
        {
            // Keys belonging to other subforms or to the top level are absent from this map and
            // give null, so they are skipped.
            Question q= thisSubFormQuestionsList.get(keys.get(i));

            if( q != null )
            {
                result.add(q);
            }
        }
        return result;
    }

    public Collection<Question> getSubQuestion()
    {
        // Reads only the most recent subform map. With no subform yet, that map is null and the
        // result is empty.
        keySize = keys.size();
        ArrayList<Question> sub = new ArrayList<Question>(keySize);
        for (int i = 0; i < keySize; i++)
        {
             if(subformquestionlist != null)
             {
                if (!subformquestionlist.isEmpty())
                {
                    Question q = subformquestionlist.get(keys.get(i));
                    if (q != null) {
                        sub.add(q);
                    }
                }
            }
        }

        return sub;
    }



    /**
     * The question that text-closing elements write into. A control whose path is not found sets
     * it to null, so that control's label and items are dropped.
     */
    private Question curQuestion ;
    /**
     * Text collected since the last start tag.
     */
    private StringBuilder builder;
    private int keySize;
    private String keyword;
    /**
     * True between an item's start and end, so label, value and filter are appended as options
     * instead of setting the label.
     */
    private boolean isItem = false;
    /**
     * True between a subform's start and end.
     */
    private boolean isSubform = false;
    private String subID;
    /**
     * Subform ids in the order their subform elements appear. A subformlist question uses it to
     * find the id just before its own subform.
     */
    List<Long> list_ref_Ids = new ArrayList<Long>();
    Iterator<Long> iterator = list_ref_Ids.iterator();
    /**
     * Zero means no earlier subform id has been captured yet.
     */
    private long sublist_Ref_ID;
    /**
     * Per-subform question maps keyed by the subform question's nodeset.
     */
    private HashMap<String, HashMap<String, Question>> subFormsQuestions = new HashMap<String,HashMap<String, Question>>();



    /**
     * Element and attribute names, compared without case except for the type checks on subform and
     * subformlist.
     */
    public static final String TAG_BIND = "bind";
    public static final String TAG_ID = "id";
    public static final String TAG_LABEL = "label";
    public static final String TAG_HINT = "hint";
    public static final String TAG_INPUT = "input";
    public static final String TAG_OUTPUT = "output";
    public static final String TAG_SELECT = "select";
    public static final String TAG_SELECT1 = "select1";
    public static final String TAG_ITEM = "item";
    public static final String TAG_VALUE = "value";
    public static final String TAG_FILTER = "filter";
    public static final String TAG_TYPE = "type";
    public static final String TAG_PRELOAD ="preload";
    public static final String TAG_PRELOAD_PARAMS = "preloadParams";
    public static final String TAG_CONSTRAINT = "constraint";
    public static final String TAG_CONSTRAINT_MSG = "constraintMsg";


    public static final String TAG_NODESET = "nodeset";
    public static final String TAG_REQUIRED = "required";
    public static final String TAG_RELEVANT = "relevant";
    public static final String TAG_CALCULATE = "calculate";
    public static final String TAG_CALCULATED = "calculated";
    public static final String ATT_CASCADING = "cascading";
    public static final String TAG_MODEL = "model";
    public static final String ATT_GEOTAG = "geotag";
    public static final String TAG_KEYWORD = "keyword";
    public static final String TAG_SUBFORM = "subform";
    public static final String TAG_SUBID = "subformid";
    public static final String TAG_SUBFORMLIST = "subformlist";
    public static final String TAG_IMAGE = "image";

    SharedPreferences sharedPreferences;



    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException
    {
        // SAX may split one text node over several calls, so each call appends. Backslash, double
        // quote, tab and CR are dropped and newlines are kept, so a"b\tc\r\n becomes abc followed
        // by a newline.
        for (int i = start; i < start + length; ++i)
        {
            switch (ch[i])
            {
                case '\\' :
                case '"' :
                case '\t' :
                case '\r' :
                    break;
                case '\n' :
                    builder.append("\n");
                    break;
                default :
                    builder.append(ch[i]);
                    break;
            }
        }
    }

	@Override
    public void startDocument() throws SAXException
    {

        // Must run before the other callbacks, which use these three objects. Parsing again resets
        // them, but subFormsQuestions, list_ref_Ids and isGeoTagged keep their values.
        builder = new StringBuilder();
        questions = new HashMap<String, Question>();
        keys = new ArrayList<String>();

	}

	@Override
      public void startElement(String uri, String localName, String qName,
        Attributes attributes) throws SAXException
        {
           //deal with the bind attrs first
           if (localName.equalsIgnoreCase(TAG_BIND))
           {
               String bind = attributes.getValue(TAG_ID);
               String type = attributes.getValue(TAG_TYPE);
               String constraint =  attributes.getValue(TAG_CONSTRAINT);
               String constraintMsg =  attributes.getValue(TAG_CONSTRAINT_MSG);
               String nodeset = attributes.getValue(TAG_NODESET);
               String preload = attributes.getValue(TAG_PRELOAD);

               String preloadParams = attributes.getValue(TAG_PRELOAD_PARAMS);
               String required = attributes.getValue(TAG_REQUIRED);
               String relevent = attributes.getValue(TAG_RELEVANT);
               String calculate = attributes.getValue(TAG_CALCULATE);
               String cascading = attributes.getValue(ATT_CASCADING);

               // The new question only enters the map when the bind element ends.
               curQuestion = new Question();
               curQuestion.setID(bind);
               curQuestion.setConstraint(constraint);
               curQuestion.setConstraint_msg(constraintMsg);
               curQuestion.setNodeset(nodeset);
               curQuestion.setPreload(preload);
               curQuestion.setPreloadParam(preloadParams);
               curQuestion.setRelevent(relevent);

               // "xsd:string" becomes "string"; a bind without a type is a string.
               curQuestion.setType(type == null ? Question.TYPE_STRING : type.replace("xsd:", ""));
               curQuestion.setCalculate(calculate);
               // Any value that starts with "true" counts, such as "true" or "true()". Null or
               // anything else gives false.
               if(required != null && required.startsWith("true")){
                   curQuestion.setRequired(true);
               }else{ curQuestion.setRequired(false);}

               if(cascading != null && cascading.startsWith("true")){
                   curQuestion.setCascading(true);
               }else{ curQuestion.setCascading(false);}
               // Added at start, so the key order is the document order of the bind elements.
               keys.add(nodeset);
           }
           else if(localName.equalsIgnoreCase(TAG_INPUT) || localName.equalsIgnoreCase(TAG_OUTPUT) || localName.equalsIgnoreCase(TAG_SELECT)
                   || localName.equalsIgnoreCase(TAG_SELECT1) || localName.equalsIgnoreCase(TAG_CALCULATED) || localName.equalsIgnoreCase(TAG_SUBFORM)
                   || localName.equalsIgnoreCase(TAG_SUBFORMLIST)|| localName.equalsIgnoreCase(TAG_IMAGE) )
           {

               if(isSubform){
                   // Example: subform question ID "hh" and bind "age" give "/data/hh/age".
                   bind = "/data/"+ curSubFormQuestion.getID() + "/" + attributes.getValue(TAG_BIND);

                   // A control whose bind has no such path is skipped.
                   curQuestion = questions.get(bind);

                   if (curQuestion != null) {
                       if(keyword !=null)
                       {
                           curQuestion.setKeyword(keyword);
                       }
                       if(subID != null)
                       {
                           curQuestion.setSubform_id(Long.parseLong(subID));
                       }
                       // Uses the id captured by an earlier subformlist and applies it only to
                       // controls whose type is subformlist.
                       if(sublist_Ref_ID != 0)
                       {
                           if(curQuestion.getType().equalsIgnoreCase(TAG_SUBFORMLIST)) {
                               curQuestion.setSublist_id(sublist_Ref_ID);
                           }
                       }
                       // Moving the question out of the main map keeps getQuestion from returning
                       // it.
                       subformquestionlist.put(curQuestion.getNodeset(), curQuestion);
                       questions.remove(curQuestion.getNodeset());
                   }
               }else {
                   // Top-level path, for example bind "name" gives "/data/name".
                   bind = "/data/"+attributes.getValue(TAG_BIND);
                   curQuestion = questions.get(bind);
               }

               if (curQuestion != null)
               {
                   // The type comes from the bind's type attribute with "xsd:" stripped. This
                   // check and the subformlist check below cannot both match one question.
                   if (curQuestion.getType().equals(TAG_SUBFORM)) {
                       isSubform = true;
                       this.keyword = attributes.getValue(TAG_KEYWORD);
                       this.subID = attributes.getValue(TAG_SUBID);
                       subformquestionlist = new HashMap<String, Question>();
                       curSubFormQuestion = curQuestion;

                       //remember this subform id so that a following subform list
                       //can look up the id stored just before it
                       list_ref_Ids.add(Long.parseLong(subID));
                   } if(curQuestion.getType().equals(TAG_SUBFORMLIST))
                   {
                       try {
                           // Finds the current subID in the list and takes the entry just before
                           // it. For list [5, 9] and subID 9, the match is at index 1, so the
                           // sublist id is 5. A match at index 0 sets nothing, and a later
                           // duplicate match overwrites an earlier one.
                           for (int i = 0; i < list_ref_Ids.size(); i++) {
                               Long ref = list_ref_Ids.get(i);
                               if (ref == Long.parseLong(subID)) {
                                   //get the index of the list id inside the list_ref_ids array
                                   int l = i - 1;

                                   //just double check if we have captured any ref_list id
                                   if (l != -1) {
                                       //after this get the ref_id just before the other subform id
                                       // set that loop index value onto the sublist ref id reference parameter
                                       sublist_Ref_ID = list_ref_Ids.get(l);
                                       curQuestion.setSublist_id(sublist_Ref_ID);

                                   }
                               }
                           }
                       }catch(Exception e)
                       {
                           // Parse failures here, such as a missing subID, are only logged, and
                           // parsing goes on.
                           Crashlytics.logException(e);
                       }
                   }

               }

           }
           else if (localName.equalsIgnoreCase(TAG_ITEM))
           {
               isItem = true;

           }else if (localName.equalsIgnoreCase(TAG_MODEL)){
               String geoTag = attributes.getValue(ATT_GEOTAG);
               // The value "on" in any case sets the flag, and nothing clears it afterwards.
               if("on".equalsIgnoreCase(geoTag)){isGeoTagged = true;}
           }
           // Clearing here means an end tag sees only the text after the most recent start tag.
           builder.delete(0, builder.length());
       }


    /**
     * Set by a geotag="on" attribute on the model element.
     */
    boolean isGeoTagged = false;
    public boolean isGeoTagged(){
        return isGeoTagged;
    }

	@Override
     public void endElement(String uri, String localName, String qName)
        throws SAXException
        {
              // With no current question, every branch is skipped, including the subform close
              // below.
              if (curQuestion != null)
		{
           		if (localName.equalsIgnoreCase(TAG_BIND))
			{
               			// The question is stored under its nodeset. A later bind with the same
               			// nodeset replaces it.
               			questions.put(curQuestion.getNodeset(), curQuestion);
           		}

            		else if(localName.equalsIgnoreCase(TAG_LABEL))
			{
               			if(isItem)
				{
					// Each item's text is appended followed by the separator "#!&#". For items Yes
					// and No, "Yes#!&#No#!&#" is added after the existing value.
					curQuestion.setOption(curQuestion.getOption() + builder.toString() + "#!&#");
               			}
			   	else
			   	{
					curQuestion.setLabel(builder.toString());
				}

            		}
		   	else if(localName.equalsIgnoreCase(TAG_VALUE))
			{
				if(isItem)
				{
					curQuestion.setValue(curQuestion.getValue() + builder.toString() + "#!&#");
			   }
            		}
			else if(localName.equalsIgnoreCase(TAG_FILTER))
			{
               			if(isItem)
				{
					curQuestion.setFilter(curQuestion.getFilter() + builder.toString() + "#!&#");
				}
            		}
		   	else if (localName.equalsIgnoreCase((TAG_HINT)))
			{
				curQuestion.setHint(builder.toString());
               		}
			else if (localName.equalsIgnoreCase(TAG_ITEM))
			{
				isItem = false;
           		}
		   // This check is separate from the chain above, so it runs after it.
		   if(localName.equalsIgnoreCase(TAG_SUBFORM)){

                 // getSubFormQuestions reads the map back with this same key.
                 subFormsQuestions.put(curSubFormQuestion.getNodeset(), subformquestionlist);
                //store the list of subform specific questions in a hashmap for later retrieval
               //by getSubFormQuestions.

                 isSubform = false;
			}
        	}
       }

}
