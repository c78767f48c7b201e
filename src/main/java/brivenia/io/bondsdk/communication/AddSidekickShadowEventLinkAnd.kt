package brivenia.io.bondsdk.communication
