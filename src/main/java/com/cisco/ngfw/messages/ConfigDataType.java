/*
 * Carries a configuration payload as a MessageType subclass. The payload is a list of CliType
 * entries, a DescriptionType, and plain string fields for the action, the errors, the purge hit
 * count and the CDATA flag. JiBX converts the object to and from XML: marshal and unmarshal look
 * up the handler registered under this class's fully qualified name and pass this instance to it.
 * Those handlers must therefore exist in the binding factory named by JiBX_bindingList before
 * either call is made. The constructor fills in the inherited name before any field is set.
 */
package com.cisco.ngfw.messages;

import java.util.ArrayList;
import java.util.List;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

public class ConfigDataType
    extends MessageType
    implements IUnmarshallable, IMarshallable
{

    /**
     * Starts as an empty list, so entries can be added right after construction. setCliList
     * replaces the reference with whatever it is given, including null.
     */
    private List<CliType>         cliList     = new ArrayList<CliType>();
    private DescriptionType       description;
    private String                configAction;
    private String                errors;
    private String                purgeHitCount;

    /*
     * Specify the boolean flag for the cdata
     * Default value is false
     */
    private String                 cdataRequired = "false";

    public ConfigDataType()
    {
        // getSimpleName is read from the runtime class. A plain instance is named ConfigDataType,
        // while a subclass instance gets the subclass's simple name.
        setName(getClass().getSimpleName());
    }

    public List<CliType> getCliList()
    {
        return cliList;
    }

    public void setCliList(List<CliType> cliList)
    {
        this.cliList = cliList;
    }

    public DescriptionType getDescription()
    {
        return description;
    }

    public void setDescription(DescriptionType description)
    {
        this.description = description;
    }

    /**
     * @return the configAction
     */
    public String getConfigAction()
    {
        return configAction;
    }

    /**
     * @param configAction the configAction to set
     */
    public void setConfigAction(String configAction)
    {
        this.configAction = configAction;
    }

    /**
     * @return the errors
     */
    public String getErrors()
    {
        return errors;
    }

    /**
     * @param errors the errors to set
     */
    public void setErrors(String errors)
    {
        this.errors = errors;
    }

    /**
     * @return the purgeHitCount
     */
    public String isPurgeHitCount()
    {
        return purgeHitCount;
    }

    /**
     * @param purgeHitCount the purgeHitCount to set
     */
    public void setPurgeHitcount(String purgeHitCount)
    {
        this.purgeHitCount = purgeHitCount;
    }

    /**
     * @return the cdataRequired
     */
    public String isCdataRequired()
    {
        return cdataRequired;
    }

    /**
     * @param cdataRequired the cdataRequired to set
     */
    public void setCdataRequired(String cdataRequired)
    {
        this.cdataRequired = cdataRequired;
    }

    public void unmarshal(IUnmarshallingContext ctx)
        throws JiBXException
    {
        // The lookup key must match the strings returned by JiBX_getName and JiBX_className.
        IUnmarshaller unmarshaller =
                ctx.getUnmarshaller("com.cisco.ngfw.messages.ConfigDataType");
        // Passes this instance as the target, so the unmarshaller fills in the existing object
        // instead of building a new one.
        unmarshaller.unmarshal(this, ctx);
    }

    public String JiBX_getName()
    {
        return "com.cisco.ngfw.messages.ConfigDataType";
    }

    public String JiBX_className()
    {
        return "com.cisco.ngfw.messages.ConfigDataType";
    }

    public void marshal(IMarshallingContext ctx)
        throws JiBXException
    {
        IMarshaller marshaller =
                ctx.getMarshaller("com.cisco.ngfw.messages.ConfigDataType");
        // Writes this instance to the context's output through the marshaller registered under the
        // same class name used for unmarshalling.
        marshaller.marshal(this, ctx);
    }

    /**
     * This is the JiBX binding List.
     */
    public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_bindingFactory|";
}
