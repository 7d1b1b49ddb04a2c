/*
 * Delegates to a named translator. The first string argument names a FieldTranslator, which is
 * looked up in a factory held in the event system's configuration. operate passes that translator
 * the first field argument, all field arguments and all values, and assigns any non-null result.
 * The same lookup decides requireAllFields and whether a reverse translator is offered.
 */
package com.cisco.smx.eventing.event.fields.operators;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.event.fields.AssignableField;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslator;
import com.cisco.smx.eventing.event.fields.translators.IFieldTranslatorFactory;
import com.cisco.smx.eventing.event.fields.translators.TranslateException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The translate operator implementation. This class is responsible for calling the underlying translator.
 */
public class TranslateOperator extends FieldOperator {

    /**
     * Filled on first use in getTranslator and shared by all instances.
     */
    private static IFieldTranslatorFactory fieldTranslatorFactory = null;
    private static final String _clazz = TranslateOperator.class.getName();
    private static Logger logger = LoggerFactory.getLogger(TranslateOperator.class);

    @Override
    public String getName() {
        return "translate";
    }

    /**
     * Position in values of the translator name.
     */
    private static int TRANSLATOR_NAME_INDEX = 0;
    
    public static String FIELD_TRANSLATOR_FACTORY = "fieldTranslatorFactory";

    private FieldTranslator getTranslator(List<String> values) {
        if (values == null || values.isEmpty()) {
            throw new TranslateException("Empty values.");
        }
        String transName = values.get(TRANSLATOR_NAME_INDEX);

        // Resolved once from the event system's configuration under the FIELD_TRANSLATOR_FACTORY
        // key.
        if (fieldTranslatorFactory == null)
            fieldTranslatorFactory = (IFieldTranslatorFactory)EvEventSystem.getInstance().getConfigObject(FIELD_TRANSLATOR_FACTORY);
      
        FieldTranslator translator = fieldTranslatorFactory.getTranslator(transName);

        // An unknown translator name is logged and then raised as a TranslateException.
        if (translator == null) {
            logger.warn("{}: Error loading translator: {}", _clazz, transName);
            throw new TranslateException("TranslateOperator: Error loading translator: " + transName);
        }
        return translator;
    }

    @Override
    public void operate(QueryField result, List<QueryField> fieldArgs, List<String> values) {
        // The translator is resolved before fieldArgs is checked, so bad values are reported
        // first.
        FieldTranslator translator = getTranslator(values);
        
        if ( fieldArgs == null || fieldArgs.size() == 0) {
            throw new TranslateException("TranslateOperator: Missing argument for field: " + result.toString());
        }
        /* Check that the first argument is a TranslatableField, as that's
        	what the translator is expecting.
         */
        TranslatableField tf = null;
        // A non-translatable first argument is passed as a null tf, but the translator still
        // receives the full fieldArgs list.
        if (!(fieldArgs.get(0) instanceof TranslatableField)) {
        	logger.trace("{}: TranslateOperator: Not a translatable type: {}", _clazz, fieldArgs.get(0).getClass());
        } else {
        	tf = (TranslatableField)fieldArgs.get(0);
        }
        
    	AssignableValue ret = translator.translate(tf, fieldArgs, values);
        AssignableField aField = (AssignableField)result;
        // A null translation leaves the result field unchanged.
        if (ret != null) {
            aField.assignValue(ret);
        }
    }

    @Override
    public ReverseFieldTranslator getReverseFieldTranslator(List<String> values) {
        FieldTranslator translator = getTranslator(values);
        
        // If translator supports reverse translations return it to caller
        if (translator instanceof ReverseFieldTranslator) {
            // Only translators that also implement ReverseFieldTranslator qualify; all others
            // yield null.
            return (ReverseFieldTranslator)translator;
        }
        
        return null;
    }

    @Override
    public QueryField.Type resultFieldType() {
        return QueryField.Type.EVENT_CATALOG_FIELD;
    }

    @Override
    public boolean requireAllFields(List<String> values) {
        // The translator decides this, so empty values or an unknown name throw the same
        // TranslateException as in operate.
        FieldTranslator translator = getTranslator(values);
        return translator.requireAllFields();
    }
}
