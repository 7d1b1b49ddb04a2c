package com.cisco.ngfw.messages;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

public class JiBX_bindingFactory extends BindingFactoryBase
    implements IBindingFactory
{
    private static IBindingFactory m_inst;
    private JiBX_bindingFactory() {
        super("binding", 0, 0, getClassList(), "{http://www.example.org/MessageSchema}:MessageType|com.cisco.ngfw.messages.MessageType|{http://www.example.org/MessageSchema}:AddressType|CDMessage|CDMessageContainer|com.cisco.ngfw.messages.CDMessageContainer|NodeCertEvent|com.cisco.ngfw.messages.ClusteringMessage|HealthFault|HealthFaultList|com.cisco.ngfw.messages.HealthFaultList|{http://www.example.org/LinaCliSchema}:ShowDataType|com.cisco.ngfw.messages.ShowDataType|{http://www.example.org/LinaCliSchema}:CliType|com.cisco.ngfw.messages.CliType|{http://www.example.org/LinaCliSchema}:ErrorListType|com.cisco.ngfw.messages.ErrorListType|{http://www.example.org/LinaCliSchema}:ConfigFailureType|..org/LinaCliSchema}:ConfigDataType|com.cisco.ngfw.messages.ConfigDataType|{http://www.example.org/LinaCliSchema}:DescriptionType|..org/LinaCliSchema}:ErrorType", "||||||||||||com.cisco.ngfw.messages.JiBX_bindingShowDataType_access||....JiBX_bindingCliType_access||....JiBX_bindingErrorListType_access|||....JiBX_bindingConfigDataType_access||", "||||||||||||com.cisco.ngfw.messages.JiBX_bindingShowDataType_access||....JiBX_bindingCliType_access||....JiBX_bindingErrorListType_access|||....JiBX_bindingConfigDataType_access||", new String[] { "", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2001/XMLSchema-instance" }, new String[] { "", "xml", "xsi" }, "||||||||||||show-data||cli||ErrorList|||config-data||", "\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001", null, "{http://www.example.org/LinaCliSchema}:ShowDataType|com.cisco.ngfw.messages.ShowDataType|....JiBX_common_msg_bindingMungeAdapter.JiBX_binding_newinstance_1_20|||.....JiBX_binding_attrTest_1_39|.....JiBX_binding_unmarshalAttr_1_20|.....JiBX_binding_marshalAttr_1_23|.....JiBX_binding_test_1_39|.....JiBX_binding_unmarshal_1_23|.....JiBX_binding_marshal_1_26|{http://www.example.org/LinaCliSchema}:CliType|com.cisco.ngfw.messages.CliType|....JiBX_common_msg_bindingMungeAdapter.JiBX_binding_newinstance_1_21|||.....JiBX_binding_attrTest_1_40|.....JiBX_binding_unmarshalAttr_1_21|.....JiBX_binding_marshalAttr_1_24|.....JiBX_binding_test_1_40|.....JiBX_binding_unmarshal_1_21|.....JiBX_binding_marshal_1_24|{http://www.example.org/LinaCliSchema}:ErrorListType|com.cisco.ngfw.messages.ErrorListType|....JiBX_common_msg_bindingMungeAdapter.JiBX_binding_newinstance_1_26||||||.....JiBX_binding_test_1_42|.....JiBX_binding_unmarshal_1_33|.....JiBX_binding_marshal_1_38|{http://www.example.org/LinaCliSchema}:ConfigFailureType|com.cisco.ngfw.messages.ConfigFailureType|....JiBX_common_msg_bindingMungeAdapter.JiBX_binding_newinstance_1_27||||||.....JiBX_binding_test_1_44|.....JiBX_binding_unmarshal_1_29|.....JiBX_binding_marshal_1_34|{http://www.example.org/LinaCliSchema}:ConfigDataType|com.cisco.ngfw.messages.ConfigDataType|....JiBX_common_msg_bindingMungeAdapter.JiBX_binding_newinstance_1_38|||.....JiBX_binding_attrTest_1_44|.....JiBX_binding_unmarshalAttr_1_38|.....JiBX_binding_marshalAttr_1_39|.....JiBX_binding_test_1_45|.....JiBX_binding_unmarshal_1_39|.....JiBX_binding_marshal_1_39|{http://www.example.org/LinaCliSchema}:DescriptionType|com.cisco.ngfw.messages.DescriptionType|....JiBX_common_msg_bindingMungeAdapter.JiBX_binding_newinstance_1_30||||||.....JiBX_binding_test_1_40|.....JiBX_binding_unmarshal_1_30|.....JiBX_binding_marshal_1_35|{http://www.example.org/LinaCliSchema}:ErrorType|com.cisco.ngfw.messages.ErrorType|....JiBX_common_msg_bindingMungeAdapter.JiBX_binding_newinstance_1_29|||.....JiBX_binding_attrTest_1_46|.....JiBX_binding_unmarshalAttr_1_29|.....JiBX_binding_marshalAttr_1_34|.....JiBX_binding_test_1_46|.....JiBX_binding_unmarshal_1_31|.....JiBX_binding_marshal_1_36", "\u0001\u0001\u0001\u0001\u0001\u0001\u0001", "", "", "", new String[] {  });
    }
    public int getCompilerVersion() {
        return 0x30000;
    }
    public String getCompilerDistribution() {
        return "jibx_1_2_5-SNAPSHOT";
    }
    public int getTypeIndex(String itname) {
        return -1;
    }
    public static IBindingFactory getInstance() {
        if (m_inst == null) {
            m_inst = new JiBX_bindingFactory();
        }
        return m_inst;
    }
    private static String getClassList() {
        return "com.cisco.ngfw.messages.AddressType|....CDMessage|....CDMessageContainer|....CliType|....ClusteringMessage|....ConfigDataType|....ConfigFailureType|....DescriptionType|....ErrorListType|....ErrorType|....HealthFault|....HealthFaultList|....JiBX_bindingCliType_access|....JiBX_bindingCliType_access1|....JiBX_bindingConfigDataType_access|....JiBX_bindingConfigDataType_access1|....JiBX_bindingErrorListType_access|....JiBX_bindingErrorListType_access1|....JiBX_bindingFactory|....JiBX_bindingShowDataType_access|....JiBX_bindingShowDataType_access1|....JiBX_clustering_msg_bindingClusteringMessage_access|....JiBX_clustering_msg_bindingClusteringMessage_access1|....JiBX_clustering_msg_bindingFactory|....JiBX_clustering_msg_bindingHealthFaultList_access|....JiBX_clustering_msg_bindingHealthFaultList_access1|....JiBX_common_msg_bindingCDMessageContainer_access|....JiBX_common_msg_bindingCDMessageContainer_access1|....JiBX_common_msg_bindingFactory|....JiBX_common_msg_bindingMessageType_access|....JiBX_common_msg_bindingMessageType_access1|....JiBX_common_msg_bindingMungeAdapter|....MessageType|....NodeCertEvent|....ShowDataType";
    }
}
