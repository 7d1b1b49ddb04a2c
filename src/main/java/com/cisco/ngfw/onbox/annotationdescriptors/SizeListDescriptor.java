/*
 * Describes a container of repeated @Size constraints as one range, the tightest one satisfying
 * them all.
 */
package com.cisco.ngfw.onbox.annotationdescriptors;

import java.lang.annotation.Annotation;

import javax.validation.constraints.Size;

/**
 * Used to describe the used of standard javax.validation.constraints.Size annotations.
 *
 */

public class SizeListDescriptor implements Descriptor {

	private static final Class<? extends Annotation> ANNOTATION_CLASS = Size.List.class;

	@Override
	public Class<? extends Annotation> getAnnotationClass() {
		return ANNOTATION_CLASS;
	}

	@Override
	public String describe(Annotation annotation) {
		if (annotation instanceof Size.List) {
			Size[] sizes = ((Size.List) annotation).value();

			final int sizesLength = sizes.length;
			// An empty value array makes this index throw ArrayIndexOutOfBoundsException.
			int biggestMin = sizes[0].min();
			int smallestMax = sizes[0].max();

			// Keeps the largest min and the smallest max; sizes (1..10) and (3..20) give "between
			// 3 and 10".
			for (int i = 1; i < sizesLength; i++) {
				if (sizes[i].min() > biggestMin) {
					biggestMin = sizes[i].min();
				}
				if (sizes[i].max() < smallestMax) {
					smallestMax = sizes[i].max();
				}

			}

			return String.format("size must be between %d and %d (inclusive)", biggestMin, smallestMax);
		} else {
			throw new ClassCastException();
		}
	}

}
