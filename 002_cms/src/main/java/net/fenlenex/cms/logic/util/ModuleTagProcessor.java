package net.fenlenex.cms.logic.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.ModuleSupport;

/**
 * Utility class for processing modules tags in a context.
 * The result is put in place of the tag in content.
 *
 */
public class ModuleTagProcessor {
    /**
     * Replaces all module tags in content
     * with content retuns from module execute method. If, for some reason,
     * module is not found, it is replaced with empty string.
     * @param content
     * @return
     */
    public String replaceModules(String content, Map parameters, long siteId, long userId, String context){
        // Works on a copy, so the passed string itself is left unchanged.
        return this.replaceModulesInBuffer(new StringBuffer(content), parameters, siteId, userId, context).toString();
    }
    
    /**
     * Same as replaceModules but provides unsynchronised destructive work on
     * a buffer. Passed string buffer is not returned as a new buffer.
     * @param cBuffer
     * @param parameters
     * @param context
     * @return
     */
    public StringBuffer replaceModulesInBuffer(StringBuffer cBuffer, Map parameters, long siteId, long userId, String context){
        long moduleId;
        if(cBuffer != null){
            // Group 1 of the pattern holds the module id. A NumberFormatException from parseLong
            // is not caught here.
            Matcher matcher = Pattern.compile(HtmlPatterns.MODULE_ID.toString()).matcher(cBuffer);
            AbstractModule module = null;
            String replacement = null;
            Engine engine = Engine.getInstance();
            int moveOffset = 0;
            
            // Every tag is replaced: with module output, or with an empty string when the module
            // is missing, its execute throws, or the lookup throws a DatabaseException.
            while(matcher.find()){
                // Extract module id
                moduleId = Long.parseLong(matcher.group(1));

                try{
                    module = engine.getModule(moduleId, siteId);
                    // Execute
                    if(module != null){
                        try{
                            replacement = module.execute(ModuleSupport.findModulesParameter(parameters, module.getId()), userId, context);
                        }catch(Exception e){
                            Log2.log(Log2.ERROR_LEVEL, this.getClass(),
                                 "Exceprion in execute(). Module: "+ module.getName() + "; type:" + module.getType());
                            Log2.logError(this.getClass(), e);
                            this.skipMatch(cBuffer, matcher, moveOffset);
                            continue;
                        }
                    }else{
                        this.skipMatch(cBuffer, matcher, moveOffset);
                        continue;
                    }
                }catch(DatabaseException e){
                    this.skipMatch(cBuffer, matcher, moveOffset);
                    continue;
                }
                
                // Keeps a running total of how much the buffer has grown or shrunk through
                // replacements.
                moveOffset = this.replaceMatch(cBuffer, matcher, moveOffset, replacement);
            }
        }
        return cBuffer;
    }
    
    private void skipMatch(StringBuffer buffer, Matcher matcher, int offset){
        this.replaceMatch(buffer, matcher, offset, "");
    }

    /**
     * Returns the offset plus the change in length. For example, replacing a 10-character tag with
     * 25 characters adds 15.
     */
    private int replaceMatch(StringBuffer buffer, Matcher matcher,
        int offset, String replacement)
    {
        // Replace
        int length = buffer.length();
        // The bounds come from the matcher's most recent find.
        buffer.replace(matcher.start(), matcher.end(), replacement);
        // The next search goes on after the replacement, over the buffer as it is now
        matcher.region(matcher.start() + replacement.length(), buffer.length());
        // Add the diference in length to a cumulative offset
        offset += buffer.length() - length;
        return offset;
    }
}
