// Stand-in for the host editor's API, for the keymap plug-in: schema descriptors given to files.
package fleet.schema.common.api.internal

import fleet.api.FileAddress
import fleet.kernel.plugins.ContributionScope
import kotlinx.serialization.descriptors.SerialDescriptor

class DescriptorHolder(val descriptor: SerialDescriptor)

class DescriptorByFileContribution(val f: (FileAddress) -> DescriptorHolder?)

fun ContributionScope.descriptorByFile(f: (FileAddress) -> DescriptorHolder?) {
  contributions += DescriptorByFileContribution(f)
}
