package com.mivorio.dev516441.app746246;

/** Marks an object that loads its data in the background */
interface AsyncLoader {
}
