/*
 * Supplies the JiBX runtime with the description of the clustering_msg_binding: the mapped
 * classes, element names, namespaces and the accessor classes that marshal them. getInstance
 * builds a single instance lazily. The private constructor passes every table straight to
 * BindingFactoryBase, which does the lookup work. The accessor classes for clusteringMessage and
 * healthFaultList name this class in their pushNamespaces calls.
 */
package com.cisco.ngfw.messages;

import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.impl.BindingFactoryBase;

/**
 * This is the binding factory for the clustering_msg_binding binding.
 */
public class JiBX_clustering_msg_bindingFactory extends BindingFactoryBase
		implements IBindingFactory {
	/**
	 * Only getInstance calls this. The pipe-separated strings are parallel lists indexed by
	 * position: splitting them on the pipe puts
	 * JiBX_clustering_msg_bindingClusteringMessage_access beside clusteringMessage at index 7, and
	 * the HealthFaultList accessor beside healthFaultList at index 10. Inserting or removing a
	 * field in one string therefore shifts every later entry and must be mirrored in the others.
	 * The two namespace arrays pair the empty, xml and xsi prefixes with their URIs by position.
	 */
	private JiBX_clustering_msg_bindingFactory() {
		// support superclass does most of the actual work
		super("clustering_msg_binding", 0, 0, getClassList(),
						"{http://www.example.org/MessageSchema}:MessageType|"
						+"com.cisco.ngfw.messages.MessageType|"
								+ "{http://www.example.org/MessageSchema}:AddressType|"
								+ "CDMessage|"
		                        + "CDMessageContainer|"
		                        +"com.cisco.ngfw.messages.CDMessageContainer|"
		                        + "NodeCertEvent|"
						+ "com.cisco.ngfw.messages.ClusteringMessage|" +
						"HealthFault|HealthFaultList|com.cisco.ngfw.messages.HealthFaultList|" +
						"{http://www.example.org/LinaCliSchema}:ShowDataType|com.cisco.ngfw.messages.ShowDataType|" +
						"{http://www.example.org/LinaCliSchema}:CliType|com.cisco.ngfw.messages.CliType|" +
						"{http://www.example.org/LinaCliSchema}:ErrorListType|com.cisco.ngfw.messages.ErrorListType|" +
						"{http://www.example.org/LinaCliSchema}:ConfigFailureType|..org/LinaCliSchema}:ConfigDataType|com.cisco.ngfw.messages.ConfigDataType|" +
						"{http://www.example.org/LinaCliSchema}:DescriptionType|..org/LinaCliSchema}:ErrorType",
		                    "|||||||"
						+ "com.cisco.ngfw.messages.JiBX_clustering_msg_bindingClusteringMessage_access|||....JiBX_clustering_msg_bindingHealthFaultList_access" +
						"|||||||||||",
		                "|||||||"
						+ "com.cisco.ngfw.messages.JiBX_clustering_msg_bindingClusteringMessage_access|||....JiBX_clustering_msg_bindingHealthFaultList_access" +
						"|||||||||||",
						new String[] { "",
								"http://www.w3.org/XML/1998/namespace",
								"http://www.w3.org/2001/XMLSchema-instance" },
						new String[] { "", "xml", "xsi" }, "|||||||clusteringMessage||"+
		                        "|healthFaultList|||||||||||", "\1\1\1\1\1\1\1\1\1\1\1\1\1\1\1\1\1\1\1\1\1\1", null,
						"HealthFault|com.cisco.ngfw.messages.HealthFault|...."
								+ "JiBX_common_msg_bindingMungeAdapter.JiBX_clustering_msg_binding_newinstance_1_15" +
						"||||||"
								+ ".....JiBX_clustering_msg_binding_test_1_19|"
								+ ".....JiBX_clustering_msg_binding_unmarshal_1_15|.....JiBX_clustering_msg_binding_marshal_1_17" +
						"|HealthFaultList|com.cisco.ngfw.messages.HealthFaultList|...."
								+ "JiBX_common_msg_bindingMungeAdapter.JiBX_clustering_msg_binding_newinstance_1_14" +
						"||||||"
								+ ".....JiBX_clustering_msg_binding_test_1_20|"
								+ ".....JiBX_clustering_msg_binding_unmarshal_1_17|.....JiBX_clustering_msg_binding_marshal_1_19",
						"\1\1", "", "", "", new String[] {});
	}

	/**
	 * Get the binding compiler version used for this binding.
	 *
	 * @return version
	 */
	public int getCompilerVersion() {
		return 196608;
	}

	/**
	 * Get identification string for the binding compiler used for this
	 * binding.
	 *
	 * @return distribution name
	 */
	public String getCompilerDistribution() {
		return "jibx_1_2_5-SNAPSHOT";
	}

	/**
	 * Get mapped class type index. Always returns -1.
	 *
	 * @param type name for type or alias in URI#name format
	 * @return index
	 */
	public int getTypeIndex(String type) {
		// Ignores its argument and reports -1 for every name, so no type lookup through this
		// factory finds an index.
		return -1;
	}

	/**
	 * Static because it is evaluated inside the super(...) argument list, where no instance method
	 * may be called yet. It returns one pipe-separated string of class names.
	 */
	private static String getClassList() {
		return "com.cisco.ngfw.messages.AddressType|....CDMessage|....CDMessageContainer|....CliType|...."
				+ "ClusteringMessage|....ConfigDataType|....ConfigFailureType|....DescriptionType|...."
				+ "ErrorListType|....ErrorType|....HealthFault|...."
				+ "HealthFaultList|....JiBX_bindingCliType_access|...."
				+ "JiBX_bindingCliType_access1|..."
				+ ".JiBX_bindingConfigDataType_access|...."
				+ "JiBX_bindingConfigDataType_access1|...."
				+ "JiBX_bindingErrorListType_access|....JiBX_bindingErrorListType_access1|" +
				"....JiBX_bindingFactory|...."
				+ "JiBX_bindingShowDataType_access|...."
				+ "JiBX_bindingShowDataType_access1|..."
				+ ".JiBX_clustering_msg_bindingClusteringMessage_access|...."
				+ "JiBX_clustering_msg_bindingClusteringMessage_access1|" +
				"....JiBX_clustering_msg_bindingFactory|...."
				+ "JiBX_clustering_msg_bindingHealthFaultList_access|...."
				+ "JiBX_clustering_msg_bindingHealthFaultList_access1|"+
				"...."
				+ "JiBX_common_msg_bindingCDMessageContainer_access|...."+
				"JiBX_common_msg_bindingCDMessageContainer_access1|...."+
				"JiBX_common_msg_bindingFactory|...."
				+ "JiBX_common_msg_bindingMessageType_access|....JiBX_common_msg_bindingMessageType_access1|...."+
				"JiBX_common_msg_bindingMungeAdapter|...."
				+ "MessageType|....NodeCertEvent|....ShowDataType";
	}

	/**
	 * Get instance of factory, creating it on first use.
	 *
	 * @return factory instance
	 */
	public static IBindingFactory getInstance() {
		// Creates the factory on the first call and returns that same object on later calls.
		if (m_inst == null) {
			m_inst = new JiBX_clustering_msg_bindingFactory();
		}
		return m_inst;
	}

	/**
	 * Holds the single factory, which is null until getInstance first runs.
	 */
	private static IBindingFactory m_inst;
}
