// Stand-in for the platform's type of this name.
package kd.sdk.annotation;

public @interface SdkDeprecated {
}
