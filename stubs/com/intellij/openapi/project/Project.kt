// Stand-in for the IDE platform's project (com.intellij.openapi.project): an open project that holds its services
// and a lifetime. A service is built once per project and class, with (Project) or (); an abstract class is built
// as the projectService implementation that META-INF/plugin.xml names for it.
package com.intellij.openapi.project

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class Project(val name: String = "project") {
  internal val lifetimeDefinition = LifetimeDefinition()
  private val services = HashMap<Class<*>, Any>()

  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implementation = if (java.lang.reflect.Modifier.isAbstract(serviceClass.modifiers)) {
      val declared = PluginDescriptor.elements("projectService")
        .firstOrNull { it.getAttribute("serviceInterface") == serviceClass.name }
        ?: error("No projectService in plugin.xml for ${serviceClass.name}")
      Class.forName(declared.getAttribute("serviceImplementation"))
    } else serviceClass
    val constructor = implementation.declaredConstructors.first { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) || it.parameterCount == 0 }
    val service = if (constructor.parameterCount == 1) constructor.newInstance(this) else constructor.newInstance()
    services[serviceClass] = service
    return serviceClass.cast(service)
  }
}

/** The extensions that META-INF/plugin.xml declares. */
internal object PluginDescriptor {
  private val document by lazy {
    val stream = PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: error("No META-INF/plugin.xml")
    stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
  }

  fun elements(tag: String): List<Element> {
    val nodes = document.getElementsByTagName(tag)
    return (0 until nodes.length).map { nodes.item(it) as Element }
  }
}
