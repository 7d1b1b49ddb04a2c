/*
 * Converts message objects to and from XML through JiBX unmarshalling and marshalling contexts. It
 * covers addressed messages, message containers, certificate events, clustering messages,
 * health-fault lists, and CLI and error documents. For each type, a newinstance method supplies or
 * reuses the target, unmarshalAttr reads attributes while the parser sits on the start tag, and
 * unmarshal reads child elements. marshalAttr and marshal write the same shapes back, and the test
 * methods only peek at the current element or its attributes. The only state shared between
 * methods is the context's object stack: each reader or writer pushes its target on entry and pops
 * it before it returns normally.
 */
package com.cisco.ngfw.messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.WhitespaceConversions;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

// Marshalling and unmarshalling helpers used by the JiBX bindings of the message classes.
public abstract class JiBX_common_msg_bindingMungeAdapter {

   /**
    * Returns the given address when there is one, so that unmarshalling fills an existing object
    * in place. It builds a new AddressType only when the target is null. The context argument is
    * not read.
    */
   public static AddressType JiBX_common_msg_binding_newinstance_1_1(AddressType target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new AddressType();
      }

      return target;
   }

   /**
    * Reuses a non-null MessageType target and otherwise creates a new one; the context is unused.
    */
   public static MessageType JiBX_common_msg_binding_newinstance_1_0(MessageType target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new MessageType();
      }

      return target;
   }

   /**
    * Reads clientId, nodeId and instanceId in any order until the parser reaches some other
    * element or an end tag. Each element may appear at most once, and the has flags record which
    * ones were seen. An absent element leaves that property untouched, which matters when the
    * target is a reused object that already holds values.
    */
   public static AddressType JiBX_common_msg_binding_unmarshal_1_1(AddressType target, UnmarshallingContext ctx) throws JiBXException {
      // Puts the target on the context's object stack for the duration of the parse. On the normal
      // exit it is popped just before returning.
      ctx.pushTrackedObject(target);
      boolean[] has = new boolean[3];

      while(true) {
         if(ctx.isAt((String)null, "clientId")) {
            // Example: for <clientId>5</clientId><clientId>6</clientId>, the first element sets
            // has[0] and the second lands here and throws "Duplicate element clientId".
            if(has[0]) {
               ctx.throwNameException("Duplicate element ", (String)null, "clientId");
            }

            has[0] = true;
            // Trimming first lets padded text such as " 42 " parse. The Integer constructor throws
            // NumberFormatException on text like "abc", and that exception is not wrapped in a
            // JiBXException.
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "clientId"));
            target.setClientId(text == null ? null : new Integer(text));
            continue;
         }

         if(ctx.isAt((String)null, "nodeId")) {
            if(has[1]) {
               ctx.throwNameException("Duplicate element ", (String)null, "nodeId");
            }

            has[1] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "nodeId"));
            target.setNodeId(text == null ? null : new Integer(text));
            continue;
         }

         // instanceId is tested last. Any other element, or the enclosing end tag, ends the loop
         // and is left unread, so the caller must consume what follows.
         if(!ctx.isAt((String)null, "instanceId")) {
            ctx.popObject();
            return target;
         }

         if(has[2]) {
            ctx.throwNameException("Duplicate element ", (String)null, "instanceId");
         }

         has[2] = true;
         String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "instanceId"));
         target.setInstanceId(text == null ? null : new Integer(text));
      }
   }

   /**
    * Uses the same any-order, at-most-once loop as the address reader, here over twelve child
    * elements. from and to recurse into the address reader between their own tags. After the loop,
    * name is the only element whose absence is an error; every other property simply stays as it
    * was.
    */
   public static MessageType JiBX_common_msg_binding_unmarshal_1_2(MessageType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      boolean[] has = new boolean[12];

      while(true) {
         if(ctx.isAt((String)null, "name")) {
            if(has[0]) {
               ctx.throwNameException("Duplicate element ", (String)null, "name");
            }

            has[0] = true;
            // Text-valued elements are stored exactly as parsed, without trimming. Numeric
            // elements are trimmed before conversion.
            target.setName(ctx.parseElementText((String)null, "name"));
            continue;
         }

         if(ctx.isAt((String)null, "messageId")) {
            if(has[1]) {
               ctx.throwNameException("Duplicate element ", (String)null, "messageId");
            }

            has[1] = true;
            target.setMessageId(ctx.parseElementText((String)null, "messageId"));
            continue;
         }

         if(ctx.isAt((String)null, "from")) {
            if(has[2]) {
               ctx.throwNameException("Duplicate element ", (String)null, "from");
            }

            has[2] = true;
            if(ctx.isAt((String)null, "from")) {
               ctx.parsePastStartTag((String)null, "from");
               // The current from address is handed to newinstance, so on a reused MessageType the
               // existing AddressType is filled in place. Only the address elements present in the
               // XML overwrite its fields.
               target.setFrom(JiBX_common_msg_binding_unmarshal_1_1(JiBX_common_msg_binding_newinstance_1_1(target.getFrom(), ctx), ctx));
               // The address reader stops at the first element it does not know. Because this step
               // then expects the from end tag, any extra child inside from makes the parse fail
               // here.
               ctx.parsePastCurrentEndTag((String)null, "from");
            } else {
               target.setFrom((AddressType)null);
            }
            continue;
         }

         if(ctx.isAt((String)null, "to")) {
            if(has[3]) {
               ctx.throwNameException("Duplicate element ", (String)null, "to");
            }

            has[3] = true;
            if(ctx.isAt((String)null, "to")) {
               ctx.parsePastStartTag((String)null, "to");
               // Reads to the same way as from: the existing address is reused and only the
               // elements present are overwritten.
               target.setTo(JiBX_common_msg_binding_unmarshal_1_1(JiBX_common_msg_binding_newinstance_1_1(target.getTo(), ctx), ctx));
               ctx.parsePastCurrentEndTag((String)null, "to");
            } else {
               target.setTo((AddressType)null);
            }
            continue;
         }

         if(ctx.isAt((String)null, "threshold")) {
            if(has[4]) {
               ctx.throwNameException("Duplicate element ", (String)null, "threshold");
            }

            has[4] = true;
            // Utility.parseLong converts the trimmed text and reports malformed numbers as a
            // JiBXException. An explicit 0 is accepted on input, even though the writer never
            // emits a zero threshold.
            target.setThreshold(Utility.parseLong(WhitespaceConversions.trim(ctx.parseElementText((String)null, "threshold"))));
            continue;
         }

         if(ctx.isAt((String)null, "content")) {
            if(has[5]) {
               ctx.throwNameException("Duplicate element ", (String)null, "content");
            }

            has[5] = true;
            target.setContent(ctx.parseElementText((String)null, "content"));
            continue;
         }

         if(ctx.isAt((String)null, "contentLength")) {
            if(has[6]) {
               ctx.throwNameException("Duplicate element ", (String)null, "contentLength");
            }

            has[6] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "contentLength"));
            // contentLength is boxed, so a message without this element keeps a null length
            // instead of a zero.
            target.setContentLength(text == null ? null : new Integer(text));
            continue;
         }

         if(ctx.isAt((String)null, "contentType")) {
            if(has[7]) {
               ctx.throwNameException("Duplicate element ", (String)null, "contentType");
            }

            has[7] = true;
            target.setContentType(ctx.parseElementText((String)null, "contentType"));
            continue;
         }

         if(ctx.isAt((String)null, "timestamp")) {
            if(has[8]) {
               ctx.throwNameException("Duplicate element ", (String)null, "timestamp");
            }

            has[8] = true;
            // The timestamp is parsed like threshold: trimmed, then converted with
            // Utility.parseLong.
            target.setTimestamp(Utility.parseLong(WhitespaceConversions.trim(ctx.parseElementText((String)null, "timestamp"))));
            continue;
         }

         if(ctx.isAt((String)null, "errorCode")) {
            if(has[9]) {
               ctx.throwNameException("Duplicate element ", (String)null, "errorCode");
            }

            has[9] = true;
            target.setErrorCode(ctx.parseElementText((String)null, "errorCode"));
            continue;
         }

         if(ctx.isAt((String)null, "errorString")) {
            if(has[10]) {
               ctx.throwNameException("Duplicate element ", (String)null, "errorString");
            }

            has[10] = true;
            target.setErrorString(ctx.parseElementText((String)null, "errorString"));
            continue;
         }

         // posArguments is checked last. Any other element exits through break rather than return,
         // so the required-name check below still runs.
         if(!ctx.isAt((String)null, "posArguments")) {
            break;
         }

         if(has[11]) {
            ctx.throwNameException("Duplicate element ", (String)null, "posArguments");
         }

         has[11] = true;
         target.setPosArguments(ctx.parseElementText((String)null, "posArguments"));
      }

      // Example: a message containing only <messageId>7</messageId> gets through the loop but is
      // rejected here with "Missing required element name".
      if(!has[0]) {
         ctx.throwNameException("Missing required element ", (String)null, "name");
      }

      ctx.popObject();
      return target;
   }

   /**
    * Writes each non-null boxed id as a child element holding its decimal toString, in the order
    * clientId, nodeId, instanceId. A null id produces no element, and the reader treats that as
    * absent.
    */
   public static void JiBX_common_msg_binding_marshal_1_2(AddressType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      // element returns a MarshallingContext. Keeping it in out lets each later optional write
      // chain on whatever the previous write returned.
      MarshallingContext out = ctx;
      if(target.getClientId() != null) {
         out = ctx.element(0, "clientId", target.getClientId().toString());
      }

      if(target.getNodeId() != null) {
         out = out.element(0, "nodeId", target.getNodeId().toString());
      }

      if(target.getInstanceId() != null) {
         out.element(0, "instanceId", target.getInstanceId().toString());
      }

      ctx.popObject();
   }

   /**
    * Writes name without any check, which matches the reader's rule that name is required. Each
    * other field is written only when it is set, in the same order the reader tests for them.
    * Objects count as unset when null, and the two long fields count as unset when zero.
    */
   public static void JiBX_common_msg_binding_marshal_1_3(MessageType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      MarshallingContext out = ctx.element(0, "name", target.getName());
      if(target.getMessageId() != null) {
         out = out.element(0, "messageId", target.getMessageId());
      }

      AddressType address;
      if(target.getFrom() != null) {
         address = target.getFrom();
         // Only the from and to wrapper tags are written here; the address writer emits just the
         // id elements inside them.
         ctx.startTag(0, "from");
         JiBX_common_msg_binding_marshal_1_2(address, ctx);
         ctx.endTag(0, "from");
      }

      if(target.getTo() != null) {
         address = target.getTo();
         ctx.startTag(0, "to");
         JiBX_common_msg_binding_marshal_1_2(address, ctx);
         ctx.endTag(0, "to");
      }

      long value = target.getThreshold();
      // Zero means unset: a threshold of 0 writes nothing. When reading back, setThreshold is then
      // never called, so the field keeps whatever value the target object already held.
      if(value != 0L) {
         out = out.element(0, "threshold", Utility.serializeLong(value));
      }

      if(target.getContent() != null) {
         out = out.element(0, "content", target.getContent());
      }

      if(target.getContentLength() != null) {
         out = out.element(0, "contentLength", target.getContentLength().toString());
      }

      if(target.getContentType() != null) {
         out = out.element(0, "contentType", target.getContentType());
      }

      // The same local is reused for timestamp, which follows the zero-means-absent rule as well.
      value = target.getTimestamp();
      if(value != 0L) {
         out = out.element(0, "timestamp", Utility.serializeLong(value));
      }

      if(target.getErrorCode() != null) {
         out = out.element(0, "errorCode", target.getErrorCode());
      }

      if(target.getErrorString() != null) {
         out = out.element(0, "errorString", target.getErrorString());
      }

      if(target.getPosArguments() != null) {
         out.element(0, "posArguments", target.getPosArguments());
      }

      ctx.popObject();
   }

   /**
    * Reuses the given CDMessageContainer or creates one when the target is null.
    */
   public static CDMessageContainer JiBX_common_msg_binding_newinstance_1_3(CDMessageContainer target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new CDMessageContainer();
      }

      return target;
   }

   /**
    * Reports whether the parser sits on a cdMessage start tag. The container reader uses this to
    * choose between building the list and storing null.
    */
   public static boolean JiBX_common_msg_binding_test_1_3(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "cdMessage");
   }

   /**
    * Reuses the target's current list when it has one, so the list readers append to its existing
    * entries instead of replacing them; otherwise it returns a new empty ArrayList. Every
    * list-valued property read in this class obtains its list through this method.
    */
   public static List JiBX_common_msg_binding_newinstance_1_4(List target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new ArrayList();
      }

      return target;
   }

   /**
    * Reuses a non-null CDMessage or creates a new one.
    */
   public static CDMessage JiBX_common_msg_binding_newinstance_1_5(CDMessage target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new CDMessage();
      }

      return target;
   }

   /**
    * Reads name, messageId, contentType, msgContent and timestamp in any order, each at most once.
    * None of them is required, so an empty cdMessage yields an object carrying only whatever
    * newinstance gave it.
    */
   public static CDMessage JiBX_common_msg_binding_unmarshal_1_5(CDMessage target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      boolean[] has = new boolean[5];

      while(true) {
         if(ctx.isAt((String)null, "name")) {
            if(has[0]) {
               ctx.throwNameException("Duplicate element ", (String)null, "name");
            }

            has[0] = true;
            target.setName(ctx.parseElementText((String)null, "name"));
            continue;
         }

         if(ctx.isAt((String)null, "messageId")) {
            if(has[1]) {
               ctx.throwNameException("Duplicate element ", (String)null, "messageId");
            }

            has[1] = true;
            target.setMessageId(ctx.parseElementText((String)null, "messageId"));
            continue;
         }

         if(ctx.isAt((String)null, "contentType")) {
            if(has[2]) {
               ctx.throwNameException("Duplicate element ", (String)null, "contentType");
            }

            has[2] = true;
            target.setContentType(ctx.parseElementText((String)null, "contentType"));
            continue;
         }

         if(ctx.isAt((String)null, "msgContent")) {
            if(has[3]) {
               ctx.throwNameException("Duplicate element ", (String)null, "msgContent");
            }

            has[3] = true;
            if(ctx.isAt((String)null, "msgContent")) {
               ctx.parsePastStartTag((String)null, "msgContent");
               // The msgContent text is taken as the element's character content between explicit
               // tags. On the writing side the same value is emitted as a CDATA section.
               target.setContent(ctx.parseContentText());
               ctx.parsePastCurrentEndTag((String)null, "msgContent");
            }
            continue;
         }

         // timestamp is the last element tested. Anything else ends the loop and hands control
         // back to the list reader, which then expects the cdMessage end tag.
         if(!ctx.isAt((String)null, "timestamp")) {
            ctx.popObject();
            return target;
         }

         if(has[4]) {
            ctx.throwNameException("Duplicate element ", (String)null, "timestamp");
         }

         has[4] = true;
         // The timestamp text is trimmed and then converted with Utility.parseLong, the same way
         // as in the message reader.
         target.setTimestamp(Utility.parseLong(WhitespaceConversions.trim(ctx.parseElementText((String)null, "timestamp"))));
      }
   }

   /**
    * Reads consecutive cdMessage siblings in document order, appending each one to the target
    * list, and stops at the first element with another name. Example: three cdMessage elements
    * appended to an empty list give size 3; appended to a reused list that already holds 2
    * entries, they give size 5.
    */
   public static List JiBX_common_msg_binding_unmarshal_1_6(List target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);

      while(ctx.isAt((String)null, "cdMessage")) {
         ctx.parsePastStartTag((String)null, "cdMessage");
         // Passing null forces a fresh CDMessage for every entry, so entries never share an
         // instance.
         CDMessage message = JiBX_common_msg_binding_newinstance_1_5((CDMessage)null, ctx);
         message = JiBX_common_msg_binding_unmarshal_1_5(message, ctx);
         ctx.parsePastCurrentEndTag((String)null, "cdMessage");
         target.add(message);
      }

      ctx.popObject();
      return target;
   }

   /**
    * Reads timeStamp and then the message list, in that fixed order. A timeStamp that appears
    * after the first cdMessage is therefore not picked up by this method.
    */
   public static CDMessageContainer JiBX_common_msg_binding_unmarshal_1_7(CDMessageContainer target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      // The three-argument parseElementText returns "0" when timeStamp is missing. The writer
      // omits a zero timestamp, so a container stamped 0 is written without the element and reads
      // back as 0.
      target.setTimeStamp(Utility.parseLong(WhitespaceConversions.trim(ctx.parseElementText((String)null, "timeStamp", "0"))));
      // When no cdMessage follows, the list is set to null rather than to an empty list. An empty
      // list written by the container writer therefore comes back as null.
      List messages = JiBX_common_msg_binding_test_1_3(ctx)?JiBX_common_msg_binding_unmarshal_1_6(JiBX_common_msg_binding_newinstance_1_4(target.getCdMessageList(), ctx), ctx):null;
      target.setCdMessageList(messages);
      ctx.popObject();
      return target;
   }

   /**
    * Writes name, messageId and contentType only when they are non-null. msgContent is always
    * written as a CDATA section, and timestamp is written only when it is non-zero.
    */
   public static void JiBX_common_msg_binding_marshal_1_7(CDMessage target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      MarshallingContext out = ctx;
      if(target.getName() != null) {
         out = ctx.element(0, "name", target.getName());
      }

      if(target.getMessageId() != null) {
         out = out.element(0, "messageId", target.getMessageId());
      }

      if(target.getContentType() != null) {
         out = out.element(0, "contentType", target.getContentType());
      }

      try {
         // startTag, writeCData and endTag are chained on the context. writeCData can throw
         // IOException, which is wrapped here so that callers deal only with JiBXException.
         ctx.startTag(0, "msgContent").writeCData(target.getContent()).endTag(0, "msgContent");
      } catch(IOException e) {
         throw new JiBXException("Error writing msgContent", e);
      }
      long timestamp = target.getTimestamp();
      if(timestamp != 0L) {
         out.element(0, "timestamp", Utility.serializeLong(timestamp));
      }

      ctx.popObject();
   }

   /**
    * Writes one cdMessage element per entry, in iteration order. Every entry must be a CDMessage,
    * or the cast throws ClassCastException.
    */
   public static void JiBX_common_msg_binding_marshal_1_8(List target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      Iterator iter = target.iterator();

      while(iter.hasNext()) {
         CDMessage item = (CDMessage)iter.next();
         ctx.startTag(0, "cdMessage");
         JiBX_common_msg_binding_marshal_1_7(item, ctx);
         ctx.endTag(0, "cdMessage");
      }

      ctx.popObject();
   }

   /**
    * Writes timeStamp only when it is non-zero, and writes the messages only when the list is
    * non-null. An empty but non-null list writes no cdMessage elements at all.
    */
   public static void JiBX_common_msg_binding_marshal_1_9(CDMessageContainer target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      long timeStamp = target.getTimeStamp();
      if(timeStamp != 0L) {
         ctx.element(0, "timeStamp", Utility.serializeLong(timeStamp));
      }

      List messages = target.getCdMessageList();
      if(messages != null) {
         JiBX_common_msg_binding_marshal_1_8(messages, ctx);
      }

      ctx.popObject();
   }

   /**
    * True when the parser is at any of the twelve elements the MessageType reader accepts, so a
    * caller can tell whether message content starts here.
    */
   public static boolean JiBX_common_msg_binding_test_1_9(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "name") || ctx.isAt((String)null, "messageId") || ctx.isAt((String)null, "from") || ctx.isAt((String)null, "to") || ctx.isAt((String)null, "threshold") || ctx.isAt((String)null, "content") || ctx.isAt((String)null, "contentLength") || ctx.isAt((String)null, "contentType") || ctx.isAt((String)null, "timestamp") || ctx.isAt((String)null, "errorCode") || ctx.isAt((String)null, "errorString") || ctx.isAt((String)null, "posArguments");
   }

   /**
    * True at any of the three address elements.
    */
   public static boolean JiBX_common_msg_binding_test_1_10(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "clientId") || ctx.isAt((String)null, "nodeId") || ctx.isAt((String)null, "instanceId");
   }

   /**
    * True at any of the five elements the CDMessage reader accepts.
    */
   public static boolean JiBX_common_msg_binding_test_1_11(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "name") || ctx.isAt((String)null, "messageId") || ctx.isAt((String)null, "contentType") || ctx.isAt((String)null, "msgContent") || ctx.isAt((String)null, "timestamp");
   }

   /**
    * True at timeStamp or at a cdMessage, the two elements that can start container content.
    */
   public static boolean JiBX_common_msg_binding_test_1_12(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "timeStamp") || JiBX_common_msg_binding_test_1_3(ctx);
   }

   /**
    * Reuses a non-null NodeCertEvent or creates a new one.
    */
   public static NodeCertEvent JiBX_common_msg_binding_newinstance_1_12(NodeCertEvent target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new NodeCertEvent();
      }

      return target;
   }

   /**
    * True at any of the three certificate-event elements.
    */
   public static boolean JiBX_common_msg_binding_test_1_13(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "statusCode") || ctx.isAt((String)null, "trustpointName") || ctx.isAt((String)null, "failureReasonCode");
   }

   /**
    * Reads statusCode, trustpointName and failureReasonCode in that fixed order. The two-argument
    * parseElementText throws when the expected element is not next, so all three are required and
    * must appear in sequence.
    */
   public static NodeCertEvent JiBX_common_msg_binding_unmarshal_1_13(NodeCertEvent target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      String status = WhitespaceConversions.trim(ctx.parseElementText((String)null, "statusCode"));
      // The trimmed text must match an enum constant's name exactly. valueOf throws
      // IllegalArgumentException for anything else, for example a spelling with different letter
      // case.
      target.setStatusCode(status == null ? null : NodeCertEvent.NodeCertStatusCode.valueOf(status));
      target.setTrustpointName(ctx.parseElementText((String)null, "trustpointName"));
      String reason = WhitespaceConversions.trim(ctx.parseElementText((String)null, "failureReasonCode"));
      // The failure reason is converted the same way, through NodeCertFailureCode.valueOf on the
      // trimmed text.
      target.setFailureReasonCode(reason == null ? null : NodeCertEvent.NodeCertFailureCode.valueOf(reason));
      ctx.popObject();
      return target;
   }

   /**
    * Writes the three elements in the order the reader expects. The enums are written as their
    * constant names so that valueOf can read them back. Both enum fields must be non-null, because
    * name() is called on them directly.
    */
   public static void JiBX_common_msg_binding_marshal_1_13(NodeCertEvent target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      ctx.element(0, "statusCode", target.getStatusCode().name()).element(0, "trustpointName", target.getTrustpointName()).element(0, "failureReasonCode", target.getFailureReasonCode().name());
      ctx.popObject();
   }

   /**
    * Reuses a non-null ClusteringMessage or creates a new one.
    */
   public static ClusteringMessage JiBX_clustering_msg_binding_newinstance_1_13(ClusteringMessage target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new ClusteringMessage();
      }

      return target;
   }

   /**
    * Reads 32 optional elements in any order, each at most once, with the has flags indexed in the
    * order the checks appear. Primitive fields go through Utility.parseInt or parseBoolean, while
    * nullable fields are boxed with the Integer, Long or Boolean conversions so that absent and
    * zero stay distinct. The loop ends at the first element that is not in the list.
    */
   public static ClusteringMessage JiBX_clustering_msg_binding_unmarshal_1_13(ClusteringMessage target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      boolean[] has = new boolean[32];

      while(true) {
         if(ctx.isAt((String)null, "fromLinaChannelName")) {
            if(has[0]) {
               ctx.throwNameException("Duplicate element ", (String)null, "fromLinaChannelName");
            }

            has[0] = true;
            target.setFromLinaChannelName(ctx.parseElementText((String)null, "fromLinaChannelName"));
            continue;
         }

         if(ctx.isAt((String)null, "eventChannel")) {
            if(has[1]) {
               ctx.throwNameException("Duplicate element ", (String)null, "eventChannel");
            }

            has[1] = true;
            target.setEventChannel(ctx.parseElementText((String)null, "eventChannel"));
            continue;
         }

         if(ctx.isAt((String)null, "timeout")) {
            if(has[2]) {
               ctx.throwNameException("Duplicate element ", (String)null, "timeout");
            }

            has[2] = true;
            // Utility.parseInt converts the trimmed text and reports malformed numbers as a
            // JiBXException rather than a NumberFormatException.
            target.setTimeout(Utility.parseInt(WhitespaceConversions.trim(ctx.parseElementText((String)null, "timeout"))));
            continue;
         }

         if(ctx.isAt((String)null, "appsynctimeout")) {
            if(has[3]) {
               ctx.throwNameException("Duplicate element ", (String)null, "appsynctimeout");
            }

            has[3] = true;
            // Matching is exact and case-sensitive. The element must be spelled appsynctimeout in
            // lower case; a differently cased name would not match and would end the loop.
            target.setAppSyncTimeout(Utility.parseInt(WhitespaceConversions.trim(ctx.parseElementText((String)null, "appsynctimeout"))));
            continue;
         }

         if(ctx.isAt((String)null, "status")) {
            if(has[4]) {
               ctx.throwNameException("Duplicate element ", (String)null, "status");
            }

            has[4] = true;
            target.setStatus(Utility.parseInt(WhitespaceConversions.trim(ctx.parseElementText((String)null, "status"))));
            continue;
         }

         if(ctx.isAt((String)null, "statusReason")) {
            if(has[5]) {
               ctx.throwNameException("Duplicate element ", (String)null, "statusReason");
            }

            has[5] = true;
            target.setStatusReason(ctx.parseElementText((String)null, "statusReason"));
            continue;
         }

         if(ctx.isAt((String)null, "type")) {
            if(has[6]) {
               ctx.throwNameException("Duplicate element ", (String)null, "type");
            }

            has[6] = true;
            target.setType(Utility.parseInt(WhitespaceConversions.trim(ctx.parseElementText((String)null, "type"))));
            continue;
         }

         if(ctx.isAt((String)null, "clientId")) {
            if(has[7]) {
               ctx.throwNameException("Duplicate element ", (String)null, "clientId");
            }

            has[7] = true;
            target.setClientId(Utility.parseInt(WhitespaceConversions.trim(ctx.parseElementText((String)null, "clientId"))));
            continue;
         }

         if(ctx.isAt((String)null, "nodeCount")) {
            if(has[8]) {
               ctx.throwNameException("Duplicate element ", (String)null, "nodeCount");
            }

            has[8] = true;
            target.setNodeCount(Utility.parseInt(WhitespaceConversions.trim(ctx.parseElementText((String)null, "nodeCount"))));
            continue;
         }

         if(ctx.isAt((String)null, "nodeId")) {
            if(has[9]) {
               ctx.throwNameException("Duplicate element ", (String)null, "nodeId");
            }

            has[9] = true;
            target.setNodeId(Utility.parseInt(WhitespaceConversions.trim(ctx.parseElementText((String)null, "nodeId"))));
            continue;
         }

         if(ctx.isAt((String)null, "filePathName")) {
            if(has[10]) {
               ctx.throwNameException("Duplicate element ", (String)null, "filePathName");
            }

            has[10] = true;
            target.setFilePathName(ctx.parseElementText((String)null, "filePathName"));
            continue;
         }

         if(ctx.isAt((String)null, "failureNodeId")) {
            if(has[11]) {
               ctx.throwNameException("Duplicate element ", (String)null, "failureNodeId");
            }

            has[11] = true;
            target.setFailureNodeId(ctx.parseElementText((String)null, "failureNodeId"));
            continue;
         }

         if(ctx.isAt((String)null, "state")) {
            if(has[12]) {
               ctx.throwNameException("Duplicate element ", (String)null, "state");
            }

            has[12] = true;
            target.setState(Utility.parseInt(WhitespaceConversions.trim(ctx.parseElementText((String)null, "state"))));
            continue;
         }

         if(ctx.isAt((String)null, "jsonData")) {
            if(has[13]) {
               ctx.throwNameException("Duplicate element ", (String)null, "jsonData");
            }

            has[13] = true;
            target.setJsonData(ctx.parseElementText((String)null, "jsonData"));
            continue;
         }

         if(ctx.isAt((String)null, "interNodeMsgId")) {
            if(has[14]) {
               ctx.throwNameException("Duplicate element ", (String)null, "interNodeMsgId");
            }

            has[14] = true;
            target.setInterNodeMsgId(Utility.parseInt(WhitespaceConversions.trim(ctx.parseElementText((String)null, "interNodeMsgId"))));
            continue;
         }

         if(ctx.isAt((String)null, "rsyncFileCopyStartTime")) {
            if(has[15]) {
               ctx.throwNameException("Duplicate element ", (String)null, "rsyncFileCopyStartTime");
            }

            has[15] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "rsyncFileCopyStartTime"));
            // A boxed Long keeps a missing start time as null rather than 0. Malformed text throws
            // NumberFormatException from the Long constructor.
            target.setRsyncFileCopyStartTime(text == null ? null : new Long(text));
            continue;
         }

         if(ctx.isAt((String)null, "snortPrepareStartTime")) {
            if(has[16]) {
               ctx.throwNameException("Duplicate element ", (String)null, "snortPrepareStartTime");
            }

            has[16] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "snortPrepareStartTime"));
            target.setSnortPrepareStartTime(text == null ? null : new Long(text));
            continue;
         }

         if(ctx.isAt((String)null, "snortSignalStartTime")) {
            if(has[17]) {
               ctx.throwNameException("Duplicate element ", (String)null, "snortSignalStartTime");
            }

            has[17] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "snortSignalStartTime"));
            target.setSnortSignalStartTime(text == null ? null : new Long(text));
            continue;
         }

         if(ctx.isAt((String)null, "rsyncFileCopyEndTime")) {
            if(has[18]) {
               ctx.throwNameException("Duplicate element ", (String)null, "rsyncFileCopyEndTime");
            }

            has[18] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "rsyncFileCopyEndTime"));
            target.setRsyncFileCopyEndTime(text == null ? null : new Long(text));
            continue;
         }

         if(ctx.isAt((String)null, "snortPrepareEndTime")) {
            if(has[19]) {
               ctx.throwNameException("Duplicate element ", (String)null, "snortPrepareEndTime");
            }

            has[19] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "snortPrepareEndTime"));
            target.setSnortPrepareEndTime(text == null ? null : new Long(text));
            continue;
         }

         if(ctx.isAt((String)null, "snortSignalEndTime")) {
            if(has[20]) {
               ctx.throwNameException("Duplicate element ", (String)null, "snortSignalEndTime");
            }

            has[20] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "snortSignalEndTime"));
            target.setSnortSignalEndTime(text == null ? null : new Long(text));
            continue;
         }

         if(ctx.isAt((String)null, "eventReason")) {
            if(has[21]) {
               ctx.throwNameException("Duplicate element ", (String)null, "eventReason");
            }

            has[21] = true;
            target.setEventReason(ctx.parseElementText((String)null, "eventReason"));
            continue;
         }

         if(ctx.isAt((String)null, "deploymentTypeFromUM")) {
            if(has[22]) {
               ctx.throwNameException("Duplicate element ", (String)null, "deploymentTypeFromUM");
            }

            has[22] = true;
            target.setDeploymentTypeFromUM(ctx.parseElementText((String)null, "deploymentTypeFromUM"));
            continue;
         }

         if(ctx.isAt((String)null, "deviceSoftwareVersion")) {
            if(has[23]) {
               ctx.throwNameException("Duplicate element ", (String)null, "deviceSoftwareVersion");
            }

            has[23] = true;
            target.setDeviceSoftwareVersion(ctx.parseElementText((String)null, "deviceSoftwareVersion"));
            continue;
         }

         if(ctx.isAt((String)null, "transactionId")) {
            if(has[24]) {
               ctx.throwNameException("Duplicate element ", (String)null, "transactionId");
            }

            has[24] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "transactionId"));
            // transactionId is also a boxed Long, so it can stay null, unlike the primitive int
            // fields around it.
            target.setTransactionId(text == null ? null : new Long(text));
            continue;
         }

         if(ctx.isAt((String)null, "sequenceId")) {
            if(has[25]) {
               ctx.throwNameException("Duplicate element ", (String)null, "sequenceId");
            }

            has[25] = true;
            target.setSequenceId(Utility.parseInt(WhitespaceConversions.trim(ctx.parseElementText((String)null, "sequenceId"))));
            continue;
         }

         if(ctx.isAt((String)null, "cclTapNLPIP")) {
            if(has[26]) {
               ctx.throwNameException("Duplicate element ", (String)null, "cclTapNLPIP");
            }

            has[26] = true;
            target.setCclTapNLPIP(ctx.parseElementText((String)null, "cclTapNLPIP"));
            continue;
         }

         if(ctx.isAt((String)null, "isAbortFlow")) {
            if(has[27]) {
               ctx.throwNameException("Duplicate element ", (String)null, "isAbortFlow");
            }

            has[27] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "isAbortFlow"));
            // deserializeBoolean gives a Boolean, so this property can remain null when
            // isAbortFlow is absent. The element name isAbortFlow differs from the setter name
            // setAbortFlow.
            target.setAbortFlow(text == null ? null : Utility.deserializeBoolean(text));
            continue;
         }

         if(ctx.isAt((String)null, "ngfwManagerRestarted")) {
            if(has[28]) {
               ctx.throwNameException("Duplicate element ", (String)null, "ngfwManagerRestarted");
            }

            has[28] = true;
            // This flag is primitive, so parseBoolean gives a plain boolean, and an absent element
            // simply leaves the field as it was.
            target.setNgfwManagerRestarted(Utility.parseBoolean(WhitespaceConversions.trim(ctx.parseElementText((String)null, "ngfwManagerRestarted"))));
            continue;
         }

         if(ctx.isAt((String)null, "slaveNodeRejoinRetryWaitTime")) {
            if(has[29]) {
               ctx.throwNameException("Duplicate element ", (String)null, "slaveNodeRejoinRetryWaitTime");
            }

            has[29] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "slaveNodeRejoinRetryWaitTime"));
            target.setSlaveNodeRejoinRetryWaitTime(text == null ? null : new Integer(text));
            continue;
         }

         if(ctx.isAt((String)null, "slaveNodeRejoinRetryCount")) {
            if(has[30]) {
               ctx.throwNameException("Duplicate element ", (String)null, "slaveNodeRejoinRetryCount");
            }

            has[30] = true;
            String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "slaveNodeRejoinRetryCount"));
            target.setSlaveNodeRejoinRetryCount(text == null ? null : new Integer(text));
            continue;
         }

         // sessionId is tested last. Any other element or end tag pops the target and returns it.
         if(!ctx.isAt((String)null, "sessionId")) {
            ctx.popObject();
            return target;
         }

         if(has[31]) {
            ctx.throwNameException("Duplicate element ", (String)null, "sessionId");
         }

         has[31] = true;
         String text = WhitespaceConversions.trim(ctx.parseElementText((String)null, "sessionId"));
         target.setSessionId(text == null ? null : new Long(text));
      }
   }

   /**
    * Writes each field only when it differs from its unset marker: null for object fields, 0 for
    * most int fields, false for the restart flag, and -9 for nodeId. Elements are written in the
    * same order the reader checks them, although the reader accepts any order.
    */
   public static void JiBX_clustering_msg_binding_marshal_1_13(ClusteringMessage target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      MarshallingContext out = ctx;
      if(target.getFromLinaChannelName() != null) {
         out = ctx.element(0, "fromLinaChannelName", target.getFromLinaChannelName());
      }

      if(target.getEventChannel() != null) {
         out = out.element(0, "eventChannel", target.getEventChannel());
      }

      int number = target.getTimeout();
      if(number != 0) {
         out = out.element(0, "timeout", Utility.serializeInt(number));
      }

      number = target.getAppSyncTimeout();
      if(number != 0) {
         out = out.element(0, "appsynctimeout", Utility.serializeInt(number));
      }

      number = target.getStatus();
      if(number != 0) {
         out = out.element(0, "status", Utility.serializeInt(number));
      }

      if(target.getStatusReason() != null) {
         out = out.element(0, "statusReason", target.getStatusReason());
      }

      number = target.getType();
      if(number != 0) {
         out = out.element(0, "type", Utility.serializeInt(number));
      }

      number = target.getClientId();
      if(number != 0) {
         out = out.element(0, "clientId", Utility.serializeInt(number));
      }

      number = target.getNodeCount();
      if(number != 0) {
         out = out.element(0, "nodeCount", Utility.serializeInt(number));
      }

      int value;
      // nodeId is written only when hasNodeId reports true and the value is not -9. If either
      // check fails, the element is omitted and the reader never calls setNodeId.
      if(target.hasNodeId()) {
         value = target.getNodeId();
         if(value != -9) {
            out = out.element(0, "nodeId", Utility.serializeInt(value));
         }
      }

      if(target.getFilePathName() != null) {
         out = out.element(0, "filePathName", target.getFilePathName());
      }

      if(target.getFailureNodeId() != null) {
         out = out.element(0, "failureNodeId", target.getFailureNodeId());
      }

      // The int local is reused for state, interNodeMsgId and sequenceId, each of which is skipped
      // when it is zero.
      value = target.getState();
      if(value != 0) {
         out = out.element(0, "state", Utility.serializeInt(value));
      }

      if(target.getJsonData() != null) {
         out = out.element(0, "jsonData", target.getJsonData());
      }

      value = target.getInterNodeMsgId();
      if(value != 0) {
         out = out.element(0, "interNodeMsgId", Utility.serializeInt(value));
      }

      if(target.getRsyncFileCopyStartTime() != null) {
         out = out.element(0, "rsyncFileCopyStartTime", target.getRsyncFileCopyStartTime().toString());
      }

      if(target.getSnortPrepareStartTime() != null) {
         out = out.element(0, "snortPrepareStartTime", target.getSnortPrepareStartTime().toString());
      }

      if(target.getSnortSignalStartTime() != null) {
         out = out.element(0, "snortSignalStartTime", target.getSnortSignalStartTime().toString());
      }

      if(target.getRsyncFileCopyEndTime() != null) {
         out = out.element(0, "rsyncFileCopyEndTime", target.getRsyncFileCopyEndTime().toString());
      }

      if(target.getSnortPrepareEndTime() != null) {
         out = out.element(0, "snortPrepareEndTime", target.getSnortPrepareEndTime().toString());
      }

      if(target.getSnortSignalEndTime() != null) {
         out = out.element(0, "snortSignalEndTime", target.getSnortSignalEndTime().toString());
      }

      if(target.getEventReason() != null) {
         out = out.element(0, "eventReason", target.getEventReason());
      }

      if(target.getDeploymentTypeFromUM() != null) {
         out = out.element(0, "deploymentTypeFromUM", target.getDeploymentTypeFromUM());
      }

      if(target.getDeviceSoftwareVersion() != null) {
         out = out.element(0, "deviceSoftwareVersion", target.getDeviceSoftwareVersion());
      }

      if(target.getTransactionId() != null) {
         out = out.element(0, "transactionId", target.getTransactionId().toString());
      }

      value = target.getSequenceId();
      if(value != 0) {
         out = out.element(0, "sequenceId", Utility.serializeInt(value));
      }

      if(target.getCclTapNLPIP() != null) {
         out = out.element(0, "cclTapNLPIP", target.getCclTapNLPIP());
      }

      if(target.getAbortFlow() != null) {
         out = out.element(0, "isAbortFlow", Utility.serializeBoolean(target.getAbortFlow()));
      }

      // The restart flag is written only when it is true. A false flag produces no element, so
      // reading back leaves the field as the target already had it.
      boolean restarted = target.didNgfwManagerRestart();
      if(restarted) {
         out = out.element(0, "ngfwManagerRestarted", Utility.serializeBoolean(restarted));
      }

      if(target.getSlaveNodeRejoinRetryWaitTime() != null) {
         out = out.element(0, "slaveNodeRejoinRetryWaitTime", target.getSlaveNodeRejoinRetryWaitTime().toString());
      }

      if(target.getSlaveNodeRejoinRetryCount() != null) {
         out = out.element(0, "slaveNodeRejoinRetryCount", target.getSlaveNodeRejoinRetryCount().toString());
      }

      // sessionId is the last element. It is written through out without reassigning it, since
      // nothing is chained after it.
      if(target.getSessionId() != null) {
         out.element(0, "sessionId", target.getSessionId().toString());
      }

      ctx.popObject();
   }

   /**
    * Reuses a non-null HealthFaultList or creates a new one.
    */
   public static HealthFaultList JiBX_clustering_msg_binding_newinstance_1_14(HealthFaultList target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new HealthFaultList();
      }

      return target;
   }

   /**
    * Reports whether a healthFault element starts here; this decides whether the fault list is
    * built or set to null.
    */
   public static boolean JiBX_clustering_msg_binding_test_1_14(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "healthFault");
   }

   /**
    * Reuses a non-null HealthFault or creates a new one.
    */
   public static HealthFault JiBX_clustering_msg_binding_newinstance_1_15(HealthFault target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new HealthFault();
      }

      return target;
   }

   /**
    * Reads code and then description in fixed order. Both are required, and a missing or swapped
    * element raises JiBXException.
    */
   public static HealthFault JiBX_clustering_msg_binding_unmarshal_1_15(HealthFault target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      target.setCode(ctx.parseElementText((String)null, "code"));
      target.setDescription(ctx.parseElementText((String)null, "description"));
      ctx.popObject();
      return target;
   }

   /**
    * Collects consecutive healthFault elements into the list in document order, with a fresh
    * HealthFault for each one, and stops at the first other element.
    */
   public static List JiBX_clustering_msg_binding_unmarshal_1_16(List target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);

      while(ctx.isAt((String)null, "healthFault")) {
         ctx.parsePastStartTag((String)null, "healthFault");
         HealthFault fault = JiBX_clustering_msg_binding_newinstance_1_15((HealthFault)null, ctx);
         fault = JiBX_clustering_msg_binding_unmarshal_1_15(fault, ctx);
         ctx.parsePastCurrentEndTag((String)null, "healthFault");
         target.add(fault);
      }

      ctx.popObject();
      return target;
   }

   /**
    * A HealthFaultList with no healthFault elements gets a null list, not an empty one. The writer
    * also skips a null list, so an empty list written out comes back as null.
    */
   public static HealthFaultList JiBX_clustering_msg_binding_unmarshal_1_17(HealthFaultList target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      List faults = JiBX_clustering_msg_binding_test_1_14(ctx)?JiBX_clustering_msg_binding_unmarshal_1_16(JiBX_common_msg_binding_newinstance_1_4(target.getHealthFaults(), ctx), ctx):null;
      target.setHealthFaults(faults);
      ctx.popObject();
      return target;
   }

   /**
    * Writes code and description in the order the reader requires, chaining the second element
    * onto the context returned by the first.
    */
   public static void JiBX_clustering_msg_binding_marshal_1_17(HealthFault target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      ctx.element(0, "code", target.getCode()).element(0, "description", target.getDescription());
      ctx.popObject();
   }

   /**
    * Writes one healthFault element per entry. Every entry must be a HealthFault, or the cast
    * throws ClassCastException.
    */
   public static void JiBX_clustering_msg_binding_marshal_1_18(List target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      Iterator iter = target.iterator();

      while(iter.hasNext()) {
         HealthFault item = (HealthFault)iter.next();
         ctx.startTag(0, "healthFault");
         JiBX_clustering_msg_binding_marshal_1_17(item, ctx);
         ctx.endTag(0, "healthFault");
      }

      ctx.popObject();
   }

   /**
    * Writes the faults only when the list is non-null; an empty list writes nothing.
    */
   public static void JiBX_clustering_msg_binding_marshal_1_19(HealthFaultList target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      List faults = target.getHealthFaults();
      if(faults != null) {
         JiBX_clustering_msg_binding_marshal_1_18(faults, ctx);
      }

      ctx.popObject();
   }

   /**
    * True at code or description, the two HealthFault elements.
    */
   public static boolean JiBX_clustering_msg_binding_test_1_19(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "code") || ctx.isAt((String)null, "description");
   }

   /**
    * Delegates to the healthFault check, since a fault list starts only with a healthFault
    * element.
    */
   public static boolean JiBX_clustering_msg_binding_test_1_20(UnmarshallingContext ctx) throws JiBXException {
      return JiBX_clustering_msg_binding_test_1_14(ctx);
   }

   /**
    * Reuses a non-null ShowDataType or creates a new one.
    */
   public static ShowDataType JiBX_binding_newinstance_1_20(ShowDataType target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new ShowDataType();
      }

      return target;
   }

   /**
    * Reads four optional attributes from the current start tag, so the parser must still be
    * positioned on that tag. Each attribute that is missing yields null through the explicit null
    * default.
    */
   public static ShowDataType JiBX_binding_unmarshalAttr_1_20(ShowDataType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      target.setConfigAction(ctx.attributeText((String)null, "config-action", (String)null));
      target.setErrors(ctx.attributeText((String)null, "errors", (String)null));
      target.setCdataRequired(ctx.attributeText((String)null, "cdataRequired", (String)null));
      target.setShowCommandOutputAsFile(ctx.attributeText((String)null, "show-command-output-as-file", (String)null));
      ctx.popObject();
      return target;
   }

   /**
    * Reuses a non-null CliType or creates a new one.
    */
   public static CliType JiBX_binding_newinstance_1_21(CliType target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new CliType();
      }

      return target;
   }

   /**
    * id uses the two-argument attributeText, which makes it required: a tag without id raises
    * JiBXException. type falls back to null when it is missing.
    */
   public static CliType JiBX_binding_unmarshalAttr_1_21(CliType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      target.setId(ctx.attributeText((String)null, "id"));
      target.setType(ctx.attributeText((String)null, "type", (String)null));
      ctx.popObject();
      return target;
   }

   /**
    * Takes the element's text content as the command string. It must run after the start tag has
    * been passed and before the end tag is consumed.
    */
   public static CliType JiBX_binding_unmarshal_1_21(CliType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      target.setString(ctx.parseContentText());
      ctx.popObject();
      return target;
   }

   /**
    * Each cli element goes through three steps. parseToStartTag stops on the tag so its attributes
    * can be read, then parsePastStartTag moves into the content, and then the text reader fills
    * the string before the end tag is consumed. Calling these in another order would read
    * attributes or text from the wrong position.
    */
   public static List JiBX_binding_unmarshal_1_22(List target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);

      while(ctx.isAt((String)null, "cli")) {
         ctx.parseToStartTag((String)null, "cli");
         CliType cli = JiBX_binding_newinstance_1_21((CliType)null, ctx);
         cli = JiBX_binding_unmarshalAttr_1_21(cli, ctx);
         ctx.parsePastStartTag((String)null, "cli");
         cli = JiBX_binding_unmarshal_1_21(cli, ctx);
         ctx.parsePastCurrentEndTag((String)null, "cli");
         target.add(cli);
      }

      ctx.popObject();
      return target;
   }

   /**
    * The cli list is always obtained and filled, even when no cli element is present. A
    * ShowDataType read here therefore never ends up with a null list, only an empty one.
    */
   public static ShowDataType JiBX_binding_unmarshal_1_23(ShowDataType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      List cliList = JiBX_common_msg_binding_newinstance_1_4(target.getCliList(), ctx);
      cliList = JiBX_binding_unmarshal_1_22(cliList, ctx);
      target.setCliList(cliList);
      ctx.popObject();
      return target;
   }

   /**
    * Writes whichever of the four attributes are non-null. It must run after startTagAttributes
    * and before closeStartContent on the enclosing tag.
    */
   public static void JiBX_binding_marshalAttr_1_23(ShowDataType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      MarshallingContext out = ctx;
      if(target.getConfigAction() != null) {
         out = ctx.attribute(0, "config-action", target.getConfigAction());
      }

      if(target.getErrors() != null) {
         out = out.attribute(0, "errors", target.getErrors());
      }

      // isCdataRequired returns the attribute text itself, which is written unchanged.
      if(target.isCdataRequired() != null) {
         out = out.attribute(0, "cdataRequired", target.isCdataRequired());
      }

      if(target.getShowCommandOutputAsFile() != null) {
         out.attribute(0, "show-command-output-as-file", target.getShowCommandOutputAsFile());
      }

      ctx.popObject();
   }

   /**
    * id is always written, which matches the reader's requirement; type is written only when it is
    * set.
    */
   public static void JiBX_binding_marshalAttr_1_24(CliType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      MarshallingContext out = ctx.attribute(0, "id", target.getId());
      if(target.getType() != null) {
         out.attribute(0, "type", target.getType());
      }

      ctx.popObject();
   }

   /**
    * writeContent writes the command string as escaped element text. An IOException from the
    * writer is wrapped as a JiBXException.
    */
   public static void JiBX_binding_marshal_1_24(CliType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      try {
         ctx.writeContent(target.getString());
      } catch(IOException e) {
         throw new JiBXException("Error writing content", e);
      }
      ctx.popObject();
   }

   /**
    * Each entry is written as startTagAttributes, then the attributes, then closeStartContent,
    * then the text, then endTag. Attributes can only be added before closeStartContent ends the
    * start tag.
    */
   public static void JiBX_binding_marshal_1_25(List target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      Iterator iter = target.iterator();

      while(iter.hasNext()) {
         CliType item = (CliType)iter.next();
         ctx.startTagAttributes(0, "cli");
         JiBX_binding_marshalAttr_1_24(item, ctx);
         ctx.closeStartContent();
         JiBX_binding_marshal_1_24(item, ctx);
         ctx.endTag(0, "cli");
      }

      ctx.popObject();
   }

   /**
    * The cli list is iterated without a null check, so it must be non-null; an empty list writes
    * nothing.
    */
   public static void JiBX_binding_marshal_1_26(ShowDataType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      List cliList = target.getCliList();
      JiBX_binding_marshal_1_25(cliList, ctx);
      ctx.popObject();
   }

   /**
    * Reuses a non-null ErrorListType or creates a new one.
    */
   public static ErrorListType JiBX_binding_newinstance_1_26(ErrorListType target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new ErrorListType();
      }

      return target;
   }

   /**
    * Reuses a non-null ConfigFailureType or creates a new one.
    */
   public static ConfigFailureType JiBX_binding_newinstance_1_27(ConfigFailureType target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new ConfigFailureType();
      }

      return target;
   }

   /**
    * error-info entries have the same shape as cli and use the same CliType readers, so each one
    * also requires an id attribute. Only the tag name differs.
    */
   public static List JiBX_binding_unmarshal_1_28(List target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);

      while(ctx.isAt((String)null, "error-info")) {
         ctx.parseToStartTag((String)null, "error-info");
         CliType info = JiBX_binding_newinstance_1_21((CliType)null, ctx);
         info = JiBX_binding_unmarshalAttr_1_21(info, ctx);
         ctx.parsePastStartTag((String)null, "error-info");
         info = JiBX_binding_unmarshal_1_21(info, ctx);
         ctx.parsePastCurrentEndTag((String)null, "error-info");
         target.add(info);
      }

      ctx.popObject();
      return target;
   }

   /**
    * Always ends with a list of error-info entries, possibly empty, and never with null.
    */
   public static ConfigFailureType JiBX_binding_unmarshal_1_29(ConfigFailureType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      List infoList = JiBX_common_msg_binding_newinstance_1_4(target.getErrorInfoList(), ctx);
      infoList = JiBX_binding_unmarshal_1_28(infoList, ctx);
      target.setErrorInfoList(infoList);
      ctx.popObject();
      return target;
   }

   /**
    * Reuses a non-null ErrorType or creates a new one.
    */
   public static ErrorType JiBX_binding_newinstance_1_29(ErrorType target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new ErrorType();
      }

      return target;
   }

   /**
    * Both code and severity are optional and default to null when the attribute is missing.
    */
   public static ErrorType JiBX_binding_unmarshalAttr_1_29(ErrorType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      target.setCode(ctx.attributeText((String)null, "code", (String)null));
      target.setSeverity(ctx.attributeText((String)null, "severity", (String)null));
      ctx.popObject();
      return target;
   }

   /**
    * Reuses a non-null DescriptionType or creates a new one.
    */
   public static DescriptionType JiBX_binding_newinstance_1_30(DescriptionType target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new DescriptionType();
      }

      return target;
   }

   /**
    * Stores the text content of the enclosing Description element as the description string.
    */
   public static DescriptionType JiBX_binding_unmarshal_1_30(DescriptionType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      target.setString(ctx.parseContentText());
      ctx.popObject();
      return target;
   }

   /**
    * Description is mandatory inside Error: parsePastStartTag throws when the next element is
    * anything else. On a reused ErrorType, the existing description object is filled in place.
    */
   public static ErrorType JiBX_binding_unmarshal_1_31(ErrorType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      ctx.parsePastStartTag((String)null, "Description");
      DescriptionType description = JiBX_binding_newinstance_1_30(target.getDescription(), ctx);
      description = JiBX_binding_unmarshal_1_30(description, ctx);
      target.setDescription(description);
      ctx.parsePastCurrentEndTag((String)null, "Description");
      ctx.popObject();
      return target;
   }

   /**
    * Reads consecutive Error elements in document order. For each one, the attributes are read
    * while the parser is on the start tag, and the Description is read after moving past it.
    */
   public static List JiBX_binding_unmarshal_1_32(List target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);

      while(ctx.isAt((String)null, "Error")) {
         ctx.parseToStartTag((String)null, "Error");
         ErrorType error = JiBX_binding_newinstance_1_29((ErrorType)null, ctx);
         error = JiBX_binding_unmarshalAttr_1_29(error, ctx);
         ctx.parsePastStartTag((String)null, "Error");
         error = JiBX_binding_unmarshal_1_31(error, ctx);
         ctx.parsePastCurrentEndTag((String)null, "Error");
         target.add(error);
      }

      ctx.popObject();
      return target;
   }

   /**
    * Reads an optional config-failure first, then zero or more Error elements. config-failure is
    * looked for only before the errors, so one that appears after an Error is not read here.
    * Without it, the property is set to null, which clears any value on a reused object.
    */
   public static ErrorListType JiBX_binding_unmarshal_1_33(ErrorListType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      ConfigFailureType failure;
      if(ctx.isAt((String)null, "config-failure")) {
         ctx.parsePastStartTag((String)null, "config-failure");
         failure = JiBX_binding_newinstance_1_27(target.getConfigFailure(), ctx);
         failure = JiBX_binding_unmarshal_1_29(failure, ctx);
         target.setConfigFailure(failure);
         ctx.parsePastCurrentEndTag((String)null, "config-failure");
      } else {
         target.setConfigFailure((ConfigFailureType)null);
      }

      List errors = JiBX_common_msg_binding_newinstance_1_4(target.getErrorTypeList(), ctx);
      errors = JiBX_binding_unmarshal_1_32(errors, ctx);
      target.setErrorTypeList(errors);
      ctx.popObject();
      return target;
   }

   /**
    * Writes each entry as an error-info element, reusing the CliType attribute and text writers.
    */
   public static void JiBX_binding_marshal_1_33(List target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      Iterator iter = target.iterator();

      while(iter.hasNext()) {
         CliType item = (CliType)iter.next();
         ctx.startTagAttributes(0, "error-info");
         JiBX_binding_marshalAttr_1_24(item, ctx);
         ctx.closeStartContent();
         JiBX_binding_marshal_1_24(item, ctx);
         ctx.endTag(0, "error-info");
      }

      ctx.popObject();
   }

   /**
    * The error-info list is iterated without a null check and must be non-null.
    */
   public static void JiBX_binding_marshal_1_34(ConfigFailureType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      List infoList = target.getErrorInfoList();
      JiBX_binding_marshal_1_33(infoList, ctx);
      ctx.popObject();
   }

   /**
    * Writes code and severity only when they are non-null, between startTagAttributes and
    * closeStartContent.
    */
   public static void JiBX_binding_marshalAttr_1_34(ErrorType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      MarshallingContext out = ctx;
      if(target.getCode() != null) {
         out = ctx.attribute(0, "code", target.getCode());
      }

      if(target.getSeverity() != null) {
         out.attribute(0, "severity", target.getSeverity());
      }

      ctx.popObject();
   }

   /**
    * Writes the description string as escaped text and wraps an IOException as a JiBXException.
    */
   public static void JiBX_binding_marshal_1_35(DescriptionType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      try {
         ctx.writeContent(target.getString());
      } catch(IOException e) {
         throw new JiBXException("Error writing content", e);
      }
      ctx.popObject();
   }

   /**
    * Wraps the description text in a Description element. The description must be non-null,
    * because its string is read without a check.
    */
   public static void JiBX_binding_marshal_1_36(ErrorType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      MarshallingContext out = ctx.startTag(0, "Description");
      DescriptionType description = target.getDescription();
      JiBX_binding_marshal_1_35(description, ctx);
      out.endTag(0, "Description");
      ctx.popObject();
   }

   /**
    * Writes one Error element per entry: the attributes first, then the start tag is closed, then
    * the Description content.
    */
   public static void JiBX_binding_marshal_1_37(List target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      Iterator iter = target.iterator();

      while(iter.hasNext()) {
         ErrorType item = (ErrorType)iter.next();
         ctx.startTagAttributes(0, "Error");
         JiBX_binding_marshalAttr_1_34(item, ctx);
         ctx.closeStartContent();
         JiBX_binding_marshal_1_36(item, ctx);
         ctx.endTag(0, "Error");
      }

      ctx.popObject();
   }

   /**
    * config-failure is written only when it is set, and always before the errors, which is the
    * order the reader expects. The error list must be non-null.
    */
   public static void JiBX_binding_marshal_1_38(ErrorListType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      if(target.getConfigFailure() != null) {
         ConfigFailureType failure = target.getConfigFailure();
         ctx.startTag(0, "config-failure");
         JiBX_binding_marshal_1_34(failure, ctx);
         ctx.endTag(0, "config-failure");
      }

      List errors = target.getErrorTypeList();
      JiBX_binding_marshal_1_37(errors, ctx);
      ctx.popObject();
   }

   /**
    * Reuses a non-null ConfigDataType or creates a new one.
    */
   public static ConfigDataType JiBX_binding_newinstance_1_38(ConfigDataType target, UnmarshallingContext ctx) throws JiBXException {
      if(target == null) {
         target = new ConfigDataType();
      }

      return target;
   }

   /**
    * Reads the same optional attributes as ShowDataType except the fourth, which here is
    * purge-hit-count, stored through setPurgeHitcount. Each missing attribute yields null.
    */
   public static ConfigDataType JiBX_binding_unmarshalAttr_1_38(ConfigDataType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushTrackedObject(target);
      target.setConfigAction(ctx.attributeText((String)null, "config-action", (String)null));
      target.setErrors(ctx.attributeText((String)null, "errors", (String)null));
      target.setCdataRequired(ctx.attributeText((String)null, "cdataRequired", (String)null));
      target.setPurgeHitcount(ctx.attributeText((String)null, "purge-hit-count", (String)null));
      ctx.popObject();
      return target;
   }

   public static boolean JiBX_binding_test_1_38(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "cli");
   }

   /**
    * Builds the cli list only when a cli element comes first and otherwise sets it to null. It
    * then reads an optional Description, setting null when it is absent. Example: content holding
    * only a Description yields a null cli list and a filled description.
    */
   public static ConfigDataType JiBX_binding_unmarshal_1_39(ConfigDataType target, UnmarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      List cliList = JiBX_binding_test_1_38(ctx)?JiBX_binding_unmarshal_1_22(JiBX_common_msg_binding_newinstance_1_4(target.getCliList(), ctx), ctx):null;
      DescriptionType description = null;
      target.setCliList(cliList);
      if(ctx.isAt((String)null, "Description")) {
         ctx.parsePastStartTag((String)null, "Description");
         description = JiBX_binding_newinstance_1_30(target.getDescription(), ctx);
         description = JiBX_binding_unmarshal_1_30(description, ctx);
         target.setDescription(description);
         ctx.parsePastCurrentEndTag((String)null, "Description");
      } else {
         target.setDescription((DescriptionType)null);
      }

      ctx.popObject();
      return target;
   }

   /**
    * Writes the four optional attributes of ConfigDataType, skipping null ones. The
    * purge-hit-count value comes from isPurgeHitCount.
    */
   public static void JiBX_binding_marshalAttr_1_39(ConfigDataType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      MarshallingContext out = ctx;
      if(target.getConfigAction() != null) {
         out = ctx.attribute(0, "config-action", target.getConfigAction());
      }

      if(target.getErrors() != null) {
         out = out.attribute(0, "errors", target.getErrors());
      }

      if(target.isCdataRequired() != null) {
         out = out.attribute(0, "cdataRequired", target.isCdataRequired());
      }

      if(target.isPurgeHitCount() != null) {
         out.attribute(0, "purge-hit-count", target.isPurgeHitCount());
      }

      ctx.popObject();
   }

   /**
    * Writes the cli entries and then the Description, each only when non-null, which matches the
    * order the reader checks.
    */
   public static void JiBX_binding_marshal_1_39(ConfigDataType target, MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(target);
      List cliList = target.getCliList();
      if(cliList != null) {
         JiBX_binding_marshal_1_25(cliList, ctx);
      }

      DescriptionType description = target.getDescription();
      if(description != null) {
         description = target.getDescription();
         ctx.startTag(0, "Description");
         JiBX_binding_marshal_1_35(description, ctx);
         ctx.endTag(0, "Description");
      }

      ctx.popObject();
   }

   /**
    * True when the current start tag carries any of the four ShowDataType attributes.
    */
   public static boolean JiBX_binding_attrTest_1_39(UnmarshallingContext ctx) throws JiBXException {
      return ctx.hasAttribute((String)null, "config-action") || ctx.hasAttribute((String)null, "errors") || ctx.hasAttribute((String)null, "cdataRequired") || ctx.hasAttribute((String)null, "show-command-output-as-file");
   }

   /**
    * Delegates to the cli check, since ShowDataType content starts with cli entries.
    */
   public static boolean JiBX_binding_test_1_39(UnmarshallingContext ctx) throws JiBXException {
      return JiBX_binding_test_1_38(ctx);
   }

   /**
    * True when the current start tag carries an id or a type attribute.
    */
   public static boolean JiBX_binding_attrTest_1_40(UnmarshallingContext ctx) throws JiBXException {
      return ctx.hasAttribute((String)null, "id") || ctx.hasAttribute((String)null, "type");
   }

   /**
    * Reports a match wherever the parser is positioned, without looking at the input.
    */
   public static boolean JiBX_binding_test_1_40(UnmarshallingContext ctx) throws JiBXException {
      return true;
   }

   /**
    * True at an Error start tag.
    */
   public static boolean JiBX_binding_test_1_41(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "Error");
   }

   /**
    * True at config-failure or at an Error, the two elements that can start an error list.
    */
   public static boolean JiBX_binding_test_1_42(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "config-failure") || JiBX_binding_test_1_41(ctx);
   }

   /**
    * True at an error-info start tag.
    */
   public static boolean JiBX_binding_test_1_43(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "error-info");
   }

   /**
    * Delegates to the error-info check, since ConfigFailureType content consists only of
    * error-info entries.
    */
   public static boolean JiBX_binding_test_1_44(UnmarshallingContext ctx) throws JiBXException {
      return JiBX_binding_test_1_43(ctx);
   }

   /**
    * True when the start tag carries any of the four ConfigDataType attributes.
    */
   public static boolean JiBX_binding_attrTest_1_44(UnmarshallingContext ctx) throws JiBXException {
      return ctx.hasAttribute((String)null, "config-action") || ctx.hasAttribute((String)null, "errors") || ctx.hasAttribute((String)null, "cdataRequired") || ctx.hasAttribute((String)null, "purge-hit-count");
   }

   /**
    * True at a cli or a Description element, the two ways ConfigDataType content can start.
    */
   public static boolean JiBX_binding_test_1_45(UnmarshallingContext ctx) throws JiBXException {
      return JiBX_binding_test_1_38(ctx) || ctx.isAt((String)null, "Description");
   }

   /**
    * True when the start tag carries a code or a severity attribute.
    */
   public static boolean JiBX_binding_attrTest_1_46(UnmarshallingContext ctx) throws JiBXException {
      return ctx.hasAttribute((String)null, "code") || ctx.hasAttribute((String)null, "severity");
   }

   /**
    * True at a Description start tag, which is the only child of Error.
    */
   public static boolean JiBX_binding_test_1_46(UnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt((String)null, "Description");
   }
}
