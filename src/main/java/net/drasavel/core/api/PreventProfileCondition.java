/*
 * Spring condition that rejects a component when any active profile matches the PreventProfile
 * annotation's values, and accepts it otherwise, including when the annotation is absent.
 */
package net.drasavel.core.api;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.MultiValueMap;

class PreventProfileCondition implements Condition {

    public boolean matches(@NotNull ConditionContext conditionContext, @NotNull AnnotatedTypeMetadata annotatedTypeMetadata) {
        MultiValueMap<String, Object> attributes = annotatedTypeMetadata.getAllAnnotationAttributes(PreventProfile.class.getName());
        if (attributes != null) {
            boolean regex = (boolean) attributes.get("regex").get(0);
            String[] values = (String[]) attributes.get("value").get(0);
            // In regex mode the values are joined with "|" into one pattern that must match a
            // whole profile name; for example, values dev and test.* reject active profile test1.
            if (regex) {
                String regular = String.join("|", values);
                for (String activeProfile : conditionContext.getEnvironment().getActiveProfiles()) {
                    if (activeProfile.matches(regular)) {
                        return false;
                    }
                }
            } else {
                // Otherwise each value goes through the environment's profile acceptance, so plain
                // names match active profiles by exact name.
                for (String value : values) {
                    if (conditionContext.getEnvironment().acceptsProfiles(value)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
