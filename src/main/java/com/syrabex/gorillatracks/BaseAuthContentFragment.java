package com.syrabex.gorillatracks;

/**
 * Base of the screens shown to a signed-in user.
 */
public abstract class BaseAuthContentFragment extends ContentFragment {
}
