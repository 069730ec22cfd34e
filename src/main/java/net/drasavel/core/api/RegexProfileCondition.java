/*
 * Spring condition that accepts a component only when some active profile fully matches one of the
 * RegexProfile annotation's patterns, joined with "|"; with no annotation or no active profiles it
 * rejects.
 */
package net.drasavel.core.api;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.MultiValueMap;

class RegexProfileCondition implements Condition {

    public boolean matches(@NotNull ConditionContext conditionContext, @NotNull AnnotatedTypeMetadata annotatedTypeMetadata) {
        MultiValueMap<String, Object> attributes = annotatedTypeMetadata.getAllAnnotationAttributes(RegexProfile.class.getName());
        if (attributes != null) {
            String regular = String.join("|", (String[]) attributes.get("value").get(0));
            for (String activeProfile : conditionContext.getEnvironment().getActiveProfiles()) {
                // String.matches needs a whole-name match, so pattern prod accepts profile prod
                // but not prod2.
                if (activeProfile.matches(regular)) {
                    return true;
                }
            }
        }
        return false;
    }

}
