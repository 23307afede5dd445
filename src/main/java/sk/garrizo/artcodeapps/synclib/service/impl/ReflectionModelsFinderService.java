/*
 * Walks an object graph by reflection and collects every reachable instance of a model class. The
 * walk descends through Iterable elements, Map values and the non-static, non-transient fields of
 * a class and its superclasses. Field lists are cached per class in a map that is shared across
 * calls.
 */
package sk.garrizo.artcodeapps.synclib.service.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sk.garrizo.artcodeapps.synclib.service.ModelsFinderService;

public class ReflectionModelsFinderService implements ModelsFinderService {

	/**
	 * Guarded by locking on itself, because find may run on several threads.
	 */
	private final Map<Class, List<Field>> fieldsCache = new HashMap<>();

	@Override
	public <T> Set<T> find(Object target, Class<T> modelClass) {
		Set<T> results = new HashSet<>();
		// Each object is walked once, so a back reference does not lead into an endless walk.
		findObjects(target, modelClass, results, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
		return results;
	}

	private <T> void findObjects(Object target, Class<T> modelClass, Set<T> results, Set<Object> visited) {
		if (target == null || !visited.add(target)) {
			return;
		}
		// A match is collected but not descended into, so models nested inside a found model are
		// not reported.
		if (modelClass.isInstance(target)) {
			results.add(modelClass.cast(target));
			return;
		}
		if (target instanceof Iterable) {
			for (Object item : (Iterable<?>) target) {
				findObjects(item, modelClass, results, visited);
			}
			return;
		}
		if (target instanceof Map) {
			// Only values are walked; map keys are not searched.
			for (Object item : ((Map<?, ?>) target).values()) {
				findObjects(item, modelClass, results, visited);
			}
			return;
		}
		for (Field field : findFields(target.getClass())) {
			try {
				Object value = field.get(target);
				if (value != null) {
					findObjects(value, modelClass, results, visited);
				}
			} catch (IllegalAccessException e) {
			}
		}
	}

	private List<Field> findFields(Class clazz) {
		// Classes from java, javax and android packages contribute no fields. This also ends the
		// superclass recursion at Object before it can reach null.
		if (isSystemClass(clazz)) {
			return new ArrayList<>();
		}
		List<Field> fields;
		synchronized (fieldsCache) {
			fields = fieldsCache.get(clazz);
		}
		if (fields != null) {
			return fields;
		}
		fields = new ArrayList<>();
		for (Field field : clazz.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isTransient(modifiers) || Modifier.isStatic(modifiers)) {
				continue;
			}
			field.setAccessible(true);
			fields.add(field);
		}

		fields.addAll(findFields(clazz.getSuperclass()));

		// Two threads may build the same list at once. Whichever stores last wins, and both lists
		// hold the same fields.
		synchronized (fieldsCache) {
			fieldsCache.put(clazz, fields);
		}
		return fields;
	}

	private boolean isSystemClass(Class clazz) {
		String className = clazz.getName();
		return className.startsWith("java.") || className.startsWith("javax.") || className.startsWith("android.");
	}
}
