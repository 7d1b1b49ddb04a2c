package com.cisco.ngfw.messages;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

public class JiBX_common_msg_bindingFactory extends BindingFactoryBase implements IBindingFactory
{
    private static IBindingFactory m_inst;
    
    private JiBX_common_msg_bindingFactory() {
        super("common_msg_binding", 0, 0, getClassList(), 
            "{http://www.example.org/MessageSchema}:MessageType|com.cisco.ngfw.messages.MessageType|{http://www.example.org/MessageSchema}:AddressType|CDMessage|CDMessageContainer|com.cisco.ngfw.messages.CDMessageContainer|NodeCertEvent|com.cisco.ngfw.messages.ClusteringMessage|HealthFault|HealthFaultList|com.cisco.ngfw.messages.HealthFaultList|{http://www.example.org/LinaCliSchema}:ShowDataType|com.cisco.ngfw.messages.ShowDataType|{http://www.example.org/LinaCliSchema}:CliType|com.cisco.ngfw.messages.CliType|{http://www.example.org/LinaCliSchema}:ErrorListType|com.cisco.ngfw.messages.ErrorListType|{http://www.example.org/LinaCliSchema}:ConfigFailureType|..org/LinaCliSchema}:ConfigDataType|com.cisco.ngfw.messages.ConfigDataType|{http://www.example.org/LinaCliSchema}:DescriptionType|..org/LinaCliSchema}:ErrorType", 
            "|com.cisco.ngfw.messages.JiBX_common_msg_bindingMessageType_access||||....JiBX_common_msg_bindingCDMessageContainer_access||||||||||||||||", 
            "|com.cisco.ngfw.messages.JiBX_common_msg_bindingMessageType_access||||....JiBX_common_msg_bindingCDMessageContainer_access||||||||||||||||", 
            new String[] { "", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance"
             }, new String[] { "", "xml", "xsi"
             }, 
"|message||||cdMessagesList||||||||||||||||", 
            "\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001", 
            null, 
"{http://www.example.org/MessageSchema}:MessageType|com.cisco.ngfw.messages.MessageType|....JiBX_common_msg_bindingMungeAdapter.JiBX_common_msg_binding_newinstance_1_0||||||.....JiBX_common_msg_binding_test_1_9|.....JiBX_common_msg_binding_unmarshal_1_2|.....JiBX_common_msg_binding_marshal_1_3|{http://www.example.org/MessageSchema}:AddressType|com.cisco.ngfw.messages.AddressType|....JiBX_common_msg_bindingMungeAdapter.JiBX_common_msg_binding_newinstance_1_1||||||.....JiBX_common_msg_binding_test_1_10|.....JiBX_common_msg_binding_unmarshal_1_1|.....JiBX_common_msg_binding_marshal_1_2|CDMessage|com.cisco.ngfw.messages.CDMessage|....JiBX_common_msg_bindingMungeAdapter.JiBX_common_msg_binding_newinstance_1_5||||||.....JiBX_common_msg_binding_test_1_11|.....JiBX_common_msg_binding_unmarshal_1_5|.....JiBX_common_msg_binding_marshal_1_7|CDMessageContainer|com.cisco.ngfw.messages.CDMessageContainer|....JiBX_common_msg_bindingMungeAdapter.JiBX_common_msg_binding_newinstance_1_3||||||.....JiBX_common_msg_binding_test_1_12|.....JiBX_common_msg_binding_unmarshal_1_7|.....JiBX_common_msg_binding_marshal_1_9|NodeCertEvent|com.cisco.ngfw.messages.NodeCertEvent|....JiBX_common_msg_bindingMungeAdapter.JiBX_common_msg_binding_newinstance_1_12||||||.....JiBX_common_msg_binding_test_1_13|.....JiBX_common_msg_binding_unmarshal_1_13|.....JiBX_common_msg_binding_marshal_1_13", 
            "\u0001\u0001\u0001\u0001\u0001", "", "", "", new String[0]);
    }
    
    public int getCompilerVersion() {
        return 0x30000;
    }
    
    public String getCompilerDistribution() {
        return "jibx_1_2_5-SNAPSHOT";
    }
    
    public int getTypeIndex(final String name) {
        return -1;
    }
    
    public static IBindingFactory getInstance() {
        if (JiBX_common_msg_bindingFactory.m_inst == null) {
            JiBX_common_msg_bindingFactory.m_inst = new JiBX_common_msg_bindingFactory();
        }
        return JiBX_common_msg_bindingFactory.m_inst;
    }
    
    private static String getClassList() {
        return "com.cisco.ngfw.messages.AddressType|....CDMessage|....CDMessageContainer|....CliType|....ClusteringMessage|....ConfigDataType|....ConfigFailureType|....DescriptionType|....ErrorListType|....ErrorType|....HealthFault|....HealthFaultList|....JiBX_bindingCliType_access|....JiBX_bindingCliType_access1|....JiBX_bindingConfigDataType_access|....JiBX_bindingConfigDataType_access1|....JiBX_bindingErrorListType_access|....JiBX_bindingErrorListType_access1|....JiBX_bindingFactory|....JiBX_bindingShowDataType_access|....JiBX_bindingShowDataType_access1|....JiBX_clustering_msg_bindingClusteringMessage_access|....JiBX_clustering_msg_bindingClusteringMessage_access1|....JiBX_clustering_msg_bindingFactory|....JiBX_clustering_msg_bindingHealthFaultList_access|....JiBX_clustering_msg_bindingHealthFaultList_access1|....JiBX_common_msg_bindingCDMessageContainer_access|....JiBX_common_msg_bindingCDMessageContainer_access1|....JiBX_common_msg_bindingFactory|....JiBX_common_msg_bindingMessageType_access|....JiBX_common_msg_bindingMessageType_access1|....JiBX_common_msg_bindingMungeAdapter|....MessageType|....NodeCertEvent|....ShowDataType";
    }
}
