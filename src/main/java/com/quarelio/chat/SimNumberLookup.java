/*
 * Picks a phone number from two suppliers in order: the line-1 source, then the subscription
 * source. It labels the result with how it was found, or with "unavailable".
 */
package com.quarelio.chat;

import java.util.function.Function;
import java.util.function.Supplier;

final class SimNumberLookup {
    static final class Result {
        final String number; final String method;
        Result(String number,String method){this.number=number;this.method=method;}
    }
    static Result resolve(Supplier<String> line1,String line1Method,Supplier<String> subscription,
            Function<String,String> normalize){
        String numberValue=read(line1,normalize);
        if(!numberValue.isEmpty())return new Result(numberValue,line1Method);
        numberValue=read(subscription,normalize);
        return numberValue.isEmpty()?new Result("","unavailable"):new Result(numberValue,"subscription_info");
    }
    /**
     * Treats null, blank, a runtime exception or a null normalized value as no number, returning
     * an empty string, so resolve() falls through to the next source.
     */
    private static String read(Supplier<String> source,Function<String,String> normalize){
        try{String value=source.get();if(value==null||value.trim().isEmpty())return"";
            String normalized=normalize.apply(value);return normalized==null?"":normalized;
        }catch(RuntimeException ignored){return"";}
    }
    private SimNumberLookup(){}
}
