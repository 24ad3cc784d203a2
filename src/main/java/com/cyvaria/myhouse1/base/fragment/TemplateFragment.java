/*
 * Empty class with no members, not a Fragment subclass.
 */
package com.cyvaria.myhouse1.base.fragment;

public class TemplateFragment {

}
